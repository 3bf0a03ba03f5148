/*
 * used is set to true and stored with the key by FileServer.usedWorkingKey.
 */
package com.teltalio.model;

/** The account's working key from sign-in: the PIN key in hex (16 bytes, 3DES). */
public class WorkingKey {
	public String pinKey;
	public boolean used;
}
