/*
 * Which receipt copies to print; ALL is the only value onPrint can get.
 */
package com.teltalio.device.define;

public enum ReceiptType {
	ALL
}
