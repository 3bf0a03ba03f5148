/*
 * The failure onPrint hands to the listener; msg holds the same text as getMessage().
 */
package com.teltalio.device.define;

public class PrintException extends Exception {
	private static final long serialVersionUID = 1L;
	public String msg;

	public PrintException(String msg) {
		super(msg);
		this.msg = msg;
	}
}
