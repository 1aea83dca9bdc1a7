/*
 * Runs a lookup through its own PublicTask with empty URLs, so that task's stored URLs stay
 * unchanged, and forwards the result to the callback from setI, which must be set before the
 * reply.
 */
package com.velnovan.smartfront.utils.http;

import android.content.Context;

public class UserInfoUtils {
	public UserInfoUtils() {

	}

	/**
	 * 自定义的回调接口
	 */
	public Public_Callback call;
	public PublicTask task = null;

	public void setI(Public_Callback call) {
		this.call = call;
	}

	public void selectUserNumberByUid(Context context, String url,
			String jsonStr) {
		if (task == null) {
			task = new PublicTask();
		}
		task.postHttps(context, url, jsonStr, "", "");
		task.postCall(new Public_Callback() {

			@Override
			public void callback(String arg, String str) {
				call.callback(arg, str);
			}
		});
	}
}
