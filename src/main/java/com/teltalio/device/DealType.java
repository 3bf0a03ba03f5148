/*
 * Query is the only kind; read stores its name in the card bundle under "DealType".
 */
package com.teltalio.device;

/** The kind of deal a card is read for, where it is not a payment. */
public enum DealType {
	Query
}
