package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Baidu push (a push service, not served by any registry): starting the work only
 * logs it.
 */
public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "startWork type=" + loginType + " key=" + apiKey);
	}
}
