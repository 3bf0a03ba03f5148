/*
 * A reader in range: id is matched against the in-range map's keys, and name is what the list
 * shows.
 */
package com.teltalio.device;

public class Device {
	public String id;
	public String name;

	public Device(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
