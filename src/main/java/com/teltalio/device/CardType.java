/*
 * The card kinds a read may ask for; DeviceController passes null when none is chosen.
 */
package com.teltalio.device;

public enum CardType {
	MagCard, ICCard
}
