/*
 * Activity that only logs a fixed marker under the "weixinpay" tag when created.
 */
package io.dcloud.HBuilder.Hello.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("weixinpay",">>>>>");
	}

}
