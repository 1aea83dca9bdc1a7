package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Baidu push settings (a push service, not served by any registry): only logs.
 */
public class PushSettings {

	public static void enableDebugMode(Context context, boolean debug) {
		Log.i("PushSettings", "debug mode " + debug);
	}
}
