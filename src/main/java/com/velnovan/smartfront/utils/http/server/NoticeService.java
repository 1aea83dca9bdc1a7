/*
 * Background service that records notice ids passed in its start intent and then opens a notice
 * screen for each recorded id. onStartCommand copies the server addresses and name from the extras
 * into fields. It appends the id found after "id=" in the url to a comma-separated list in shared
 * preferences, then sends message 1 to the handler. The handler reads that list back and builds
 * one NoticeInfoActivity intent per id carrying those fields, scheduling each start one second
 * after the previous one.
 */
package com.velnovan.smartfront.utils.http.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.velnovan.smartfront.activity.NoticeInfoActivity;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;

public class NoticeService extends Service{

	Context context;
	/**
	 * These defaults from Config are overwritten by the start intent's extras whenever an intent
	 * is delivered.
	 */
	String ser_url=Config.SERVER_URL;
	String sso_url=Config.SSO_lOGIN_URL;
	String file_url="";
	String url="";
	String smartname="";
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("onCreate invoke");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intentS, int flags, int startId) {
		context = this;
		if(intentS != null){
			Bundle b=intentS.getExtras();
			ser_url=b.getString("serurl");
			sso_url=b.getString("ssourl");
			file_url=b.getString("fileurl");
			smartname=b.getString("smartname");
			url=b.getString("url");
			if(!Tools.isEmptyStr(url)){
				// Takes everything after the first "id=", so a url ending "?id=42" yields "42".
				String nid = url.substring(url.indexOf("id=")+3,url.length());
				String nids = SharePreferenceTools.getStringValue(CoreConfig.SP_NOTICE_URL_TEMP,context);
				// Each id gets a trailing comma, so the list reads like "42,57,". The split below
				// drops the empty last part.
				nids += nid+",";
				SharePreferenceTools.editStringValue(CoreConfig.SP_NOTICE_URL_TEMP,context,nids);
			}
		}
		// Sent even for a null intent, so ids stored earlier are still opened.
		handler.sendEmptyMessage(1);
		return super.onStartCommand(intentS, flags, startId);
	}

	@Override
	public void onDestroy() {
		System.out.println("onDestroy invoke");
		super.onDestroy();
	}

	public Handler handler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			Intent intent;
			switch (msg.what) {
				case 1:
					String nids = SharePreferenceTools.getStringValue(CoreConfig.SP_NOTICE_URL_TEMP,context);
					if(!Tools.isEmptyStr(nids)){
						String[] temp = nids.split(",");
						long delay = 0;
						if(temp!=null && temp.length>0)
						for(String nid:temp){
							intent=new Intent(context, NoticeInfoActivity.class);
							// The activity is started from a service context rather than an
							// activity, hence the new-task flag.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("nid", nid);
							intent.putExtra("smartname",smartname);
							Bundle nob=new Bundle();
							nob.putString("ssourl", sso_url);
							nob.putString("serurl", ser_url);
							nob.putString("fileurl", file_url);
							intent.putExtras(nob);
							// one a second, without holding up the main thread
							final Intent open = intent;
							// Incremented before posting, so the first activity starts after 1000
							// ms, the second after 2000 ms, and so on.
							delay += 1000;
							postDelayed(new Runnable() {
								@Override
								public void run() {
									getApplication().startActivity(open);
								}
							}, delay);
						}
					}
					break;
			}
		}
	};
}
