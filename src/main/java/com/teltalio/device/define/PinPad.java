/*
 * An empty serializable marker, so it can travel in a dialog's argument Bundle.
 */
package com.teltalio.device.define;

import java.io.Serializable;

/** The reader's keypad, handed to the PIN dialog and back to the controller once it shows. */
public class PinPad implements Serializable {
	private static final long serialVersionUID = 1L;
}
