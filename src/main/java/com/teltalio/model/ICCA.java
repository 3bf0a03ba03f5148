/*
 * A CA key entry for IC cards, by rid and index; the static ICCA parses a JSON array of them.
 */
package com.teltalio.model;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** A CA public key for IC cards, from the list sign-in stored. */
public class ICCA {
	public String rid;
	public String index;

	/**
	 * The anonymous TypeToken keeps the List<ICCA> element type that erasure drops, so Gson builds
	 * ICCA objects.
	 */
	public static List<ICCA> ICCA(String json) {
		return new Gson().fromJson(json, new TypeToken<List<ICCA>>() {
		}.getType());
	}
}
