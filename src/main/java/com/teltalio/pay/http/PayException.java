/*
 * The one checked failure of pay-host requests and PIN encryption; its message is what the user
 * sees.
 */
package com.teltalio.pay.http;

public class PayException extends Exception {
	private static final long serialVersionUID = 1L;

	public PayException(String message) {
		super(message);
	}
}
