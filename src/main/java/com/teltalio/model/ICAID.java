/*
 * An application id an IC card may carry; the static ICAID parses a JSON array of them into a
 * list.
 */
package com.teltalio.model;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** An IC application id that the reader accepts, from the list sign-in stored. */
public class ICAID {
	public String aid;

	/**
	 * The anonymous TypeToken keeps the List<ICAID> element type that erasure drops, so Gson
	 * builds ICAID objects.
	 */
	public static List<ICAID> ICAID(String json) {
		return new Gson().fromJson(json, new TypeToken<List<ICAID>>() {
		}.getType());
	}
}
