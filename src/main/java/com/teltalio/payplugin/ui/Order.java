/*
 * Base of the host's order answers; Gson fills orderId along with a subclass's own fields.
 */
package com.teltalio.payplugin.ui;

public class Order {
	public String orderId;
}
