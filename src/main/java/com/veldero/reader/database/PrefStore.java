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

	/**
	 * On first use, the instance is built lazily from GlobalValue.appContext.
	 */
	public static PrefStore getInstance() {
		if (instance == null) {
			new PrefStore(GlobalValue.appContext);
		}
		return instance;
	}

	public final boolean getBoolean(String s) {
		// A missing key reads as true, not false. The other getters default to 0 or an empty
		// string.
		return prefs.getBoolean(s, true);
	}

	public final long getLong(String s) {
		return prefs.getLong(s, 0L);
	}

	public final String getString(String s) {
		return prefs.getString(s, "");
	}
	
	public final int getInt(String s) {
		return prefs.getInt(s, 0);
	}

	public final void putInt(String s, int i) {
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(s, i);
		// commit() writes synchronously, so each put blocks on disk I/O.
		editor.commit();
	}
	
	public final void putLong(String s, long l) {
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(s, l);
		editor.commit();
	}

	public final void putString(String s, String s1) {
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putString(s, s1);
		editor.commit();
	}

	public final void setCookieId(String s) {
		putString("cookieId", s);
	}
}
