/*
 * A single shared store over the app's private preferences: working keys are saved per account as
 * JSON and read back through Gson, while the IC lists and flags are plain entries. getInstance
 * always uses the application context and rebuilds the store if that context changes. Writes use
 * apply, which updates the in-memory values at once and writes to disk in the background.
 */
package com.teltalio.util;

import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.teltalio.model.WorkingKey;

/**
 * What sign-in stored for the plug-in, in SharedPreferences "FileServer": the working key per
 * account ("WorkingKey_<account>"), the IC AID and CA lists ("ICAID", "ICCA", JSON), whether the
 * IC configuration was used ("ICConfigUsed"), and the last IC deal's data ("LastDealData").
 */
public class FileServer {
	private static FileServer instance;
	private final Context context;
	private final SharedPreferences sp;
	private final Gson gson = new Gson();

	private FileServer(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("FileServer", Context.MODE_PRIVATE);
	}

	public static synchronized FileServer getInstance(Context context) {
		// The application context outlives any activity, so the singleton holds no activity.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new FileServer(app);
		}
		return instance;
	}

	public WorkingKey getWorkingKeyModel(String userAccount) {
		return gson.fromJson(sp.getString("WorkingKey_" + userAccount, ""), WorkingKey.class);
	}

	public void saveWorkingKey(WorkingKey key, String userAccount) {
		sp.edit().putString("WorkingKey_" + userAccount, gson.toJson(key)).apply();
	}

	public void usedWorkingKey(String userAccount) {
		// Reads, flags and rewrites the stored key; when no key object comes back, nothing is
		// written.
		WorkingKey key = getWorkingKeyModel(userAccount);
		if (key != null) {
			key.used = true;
			saveWorkingKey(key, userAccount);
		}
	}

	public String getICAID() {
		// Returns the raw JSON, which ICAID.ICAID parses.
		return sp.getString("ICAID", "");
	}

	public String getICCA() {
		return sp.getString("ICCA", "");
	}

	public boolean ICConfigIsUsed() {
		return sp.getBoolean("ICConfigUsed", false);
	}

	public void usedICPublicCertificates() {
		sp.edit().putBoolean("ICConfigUsed", true).apply();
	}

	public void onSaveLastDealData(Map<String, String> data) {
		// The whole map is stored as one JSON string, replacing the previous deal's data.
		sp.edit().putString("LastDealData", gson.toJson(data)).apply();
	}
}
