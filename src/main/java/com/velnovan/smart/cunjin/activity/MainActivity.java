/*
 * Entry activity for the hybrid app shell: on creation it publishes itself as a static context,
 * sends users who are not logged in to a login screen, starts Baidu push and registers an
 * app-level receiver for the native-main broadcast action. The receiver turns an "openWebview"
 * broadcast into a WebViewComment activity carrying every extra of the incoming intent. The
 * receiver is registered on the application context in onCreate and unregistered from that same
 * context in onDestroy, so the two calls have to stay paired.
 */
package com.velnovan.smart.cunjin.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.velnovan.smartfront.activity.LoginActivity;
import com.velnovan.smartfront.activity.WebViewComment;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;

import io.dcloud.PandoraEntryActivity;

@SuppressLint("Override")
public class MainActivity extends PandoraEntryActivity {

    public static Context mainContext;
    private ReceiveBroadCast receiveBroadCast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static and shared with CoreConfig, it points at the most recently created instance; the
        // receiver also builds its intent from it.
        mainContext = this;
        CoreConfig.mainContext = mainContext;
	
        if (!CoreConfig.userIsLogin(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("sso_url", Config.SSO_lOGIN_URL);
            intent.putExtra("ser_url", Config.SERVER_URL);
            intent.putExtra("cus_logo", R.drawable.cus_logo);
            intent.putExtra("cus_name", getResources().getString(R.string.app_name));
            // Request code 100 marks the login result; the extras pass the SSO and server URLs
            // plus the logo and app name the login screen shows.
            startActivityForResult(intent, 100);
        }

        // -----开启百度推送--------------------------
        PushSettings.enableDebugMode(mainContext, false);
        PushManager.startWork(getApplicationContext(), 0, Config.BAIDU_TUISONG_APPKEY);
        
		// -----注册广播接收-----------------------------------
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.BROAD_NATIVE_MAIN);
		// From Android 13 a runtime receiver must say whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getApplicationContext().registerReceiver(receiveBroadCast, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(receiveBroadCast, filter);
		}
    }

    @Override
    protected void onDestroy() {
        // Must use the application context, matching registration; unregistering through the
        // activity context would throw IllegalArgumentException.
        getApplicationContext().unregisterReceiver(receiveBroadCast);
        super.onDestroy();
    }


    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String arg = intent.getStringExtra("arg");

            // ---------打开一个webview-------------
            if ("openWebview".equals(arg)) {
                // All extras, including "arg" itself, are copied so the web view screen receives
                // whatever parameters the sender attached.
                Bundle tempB = intent.getExtras();
                Intent jumInent = new Intent(mainContext, WebViewComment.class);
                jumInent.putExtras(tempB);
                MainActivity.this.startActivity(jumInent);

            }
        }

    }
}
