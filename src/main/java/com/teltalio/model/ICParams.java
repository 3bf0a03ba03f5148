/*
 * Holds the CA key and AID lists with the flag for whether they were used; the controller's AID
 * check reads aids.
 */
package com.teltalio.model;

import java.util.List;

public class ICParams {
	public final List<ICCA> cas;
	public final List<ICAID> aids;
	public final boolean used;

	public ICParams(List<ICCA> cas, List<ICAID> aids, boolean used) {
		this.cas = cas;
		this.aids = aids;
		this.used = used;
	}
}
