/*
 * Static helpers read and write single values of the app's default SharedPreferences by key,
 * overloaded on String, boolean, int and long. Each write commits synchronously and returns
 * whether it reached storage; each read gives the default when the key is absent.
 */
package com.zenrino.marlin.Object.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Base of the settings classes: typed access to the default SharedPreferences.
 */
public class Setting {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getDefaults(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static boolean setDefaults(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Reads a boolean, false when the key is missing.
	 */
	public static boolean getDefaults(Context context, String key) {
		return getDefaults(context, key, false);
	}

	public static boolean getDefaults(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public static boolean setDefaults(Context context, String key, boolean value) {
		return prefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * The overload is picked by the default's type: a key stored by setDefaults(ctx, k, 5) as an
	 * int and read with getDefaults(ctx, k, 0L) makes SharedPreferences throw ClassCastException.
	 */
	public static int getDefaults(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	public static boolean setDefaults(Context context, String key, int value) {
		return prefs(context).edit().putInt(key, value).commit();
	}

	public static long getDefaults(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public static boolean setDefaults(Context context, String key, long value) {
		return prefs(context).edit().putLong(key, value).commit();
	}

	public static void removeDefaults(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
