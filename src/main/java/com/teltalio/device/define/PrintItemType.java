/*
 * The slots on the sales slip; PrintContent keeps at most one value for each.
 */
package com.teltalio.device.define;

public enum PrintItemType {
	MERCHANTNAME, CARDNUMBER, DEALTYPE, FLOWID, DEALTIME, AMOUNT, REFERENCENUMBER, SIGNAREA
}
