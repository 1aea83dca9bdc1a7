/*
 * Static helpers over one private SharedPreferences file, "bx_smart_config". Each write uses
 * commit, which saves synchronously.
 */
package com.velnovan.smartfront.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceTools {

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences("bx_smart_config", Context.MODE_PRIVATE);
	}

	public static String getStringValue(String key, Context context) {
		// A missing key gives "" rather than null.
		return sp(context).getString(key, "");
	}

	public static void editStringValue(String key, Context context, String value) {
		// commit returns a success flag, which is ignored here.
		sp(context).edit().putString(key, value).commit();
	}

	public static boolean getBooleanValue(String key, Context context) {
		// A missing key reads as false.
		return sp(context).getBoolean(key, false);
	}

	public static void editBooleanValue(String key, Context context, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static void delConfig(String key, Context context) {
		// Removing a key that is not present changes nothing.
		sp(context).edit().remove(key).commit();
	}
}
