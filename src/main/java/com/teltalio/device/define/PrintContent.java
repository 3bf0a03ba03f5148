/*
 * Gathers the slip's values by item type; each type holds one value, and a later update replaces
 * the earlier one.
 */
package com.teltalio.device.define;

import java.util.EnumMap;
import java.util.Map;

/** What the reader prints on the sales slip: a value for each PrintItemType. */
public class PrintContent {
	/**
	 * EnumMap iterates in the enum's declared order, MERCHANTNAME first, whatever order the
	 * updates came in.
	 */
	public final Map<PrintItemType, Object> items = new EnumMap<PrintItemType, Object>(
			PrintItemType.class);

	public void updatePrintItem(PrintItemType type, Object value) {
		items.put(type, value);
	}
}
