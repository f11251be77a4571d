/*
 * Keeps one SharedPreferences file named "veldero" behind typed getters and setters. Each getter
 * falls back to a fixed default when the key is missing, and each setter writes at once through
 * commit. The shared instance is created lazily from GlobalValue.appContext when no constructor
 * has run yet.
 */
package com.veldero.reader.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldero.ah2.GlobalValue;

/**
 * Process-wide holder of the "veldero" preferences file. Each constructor call replaces the shared
 * instance, so the most recently created one is returned by getInstance().
 */
public final class PrefStore {
	private static PrefStore instance;
	private SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = null;
		prefs = context.getSharedPreferences("veldero", 0);
		instance = this;
	}

	public static PrefStore getInstance() {
		if (instance == null) {
			// The constructor stores itself in instance, so the new object is not assigned here.
			new PrefStore(GlobalValue.appContext);
		}
		return instance;
	}

	public final boolean getBoolean(String key) {
		// A missing key reads as true, not false.
		return prefs.getBoolean(key, true);
	}

	public final long getLong(String key) {
		return prefs.getLong(key, 0L);
	}

	public final String getString(String key) {
		// A missing key yields an empty string rather than null.
		return prefs.getString(key, "");
	}
	
	public final int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public final void putInt(String key, int value) {
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes to disk synchronously and blocks the calling thread; its boolean result is
		// not checked.
		editor.commit();
	}
	
	public final void putLong(String key, long value) {
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public final void putString(String key, String value) {
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public final void setCookieId(String cookieId) {
		// Stored under the fixed key "cookieId" through putString.
		putString("cookieId", cookieId);
	}
}
