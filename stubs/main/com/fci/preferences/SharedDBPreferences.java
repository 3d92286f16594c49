package com.fci.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the third-party SharedDBPreferences library, which no registry serves: it keeps
 * the values in the app's own SharedPreferences of the same name.
 */
public class SharedDBPreferences {

	protected final SharedPreferences preferences;

	protected SharedDBPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static SharedDBPreferences getSharedPreferences(Context context, String name) {
		return new SharedDBPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}
}
