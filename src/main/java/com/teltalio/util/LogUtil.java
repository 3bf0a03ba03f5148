/*
 * Logs at debug level, and only when BuildConfig.DEBUG is true.
 */
package com.teltalio.util;

import android.util.Log;

import com.teltalio.union.zyht.BuildConfig;

public class LogUtil {

	public static void log(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
