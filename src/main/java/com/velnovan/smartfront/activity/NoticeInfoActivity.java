/*
 * Shows one notice in a WebView and lets the user sign for it. onCreate reads nid and the server
 * URLs. When nid is present, it removes nid from the comma-separated list stored under
 * SP_NOTICE_URL_TEMP, then init queries the server for that notice and renders its notice_content
 * as HTML. The header's right button posts a feedback record marking the notice as signed and
 * closes the screen on every outcome. Both requests share one PublicTask created on first use, and
 * each callback dismisses the progress dialog.
 */
package com.velnovan.smartfront.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.base.BaseActivity;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeInfoActivity extends BaseActivity {

	Context context;
	WebView web;
	PublicTask task;
	protected String sso_url = "";
	protected String ser_url = "";
	protected String file_url = "";
	protected String smart_name = "";
	protected String nid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_comment);
		context = this;
		smart_name = getIntent().getStringExtra("smartname");
		nid = getIntent().getStringExtra("nid");
		Bundle bundle = getIntent().getExtras();
		sso_url = bundle.getString("ssourl");
		ser_url = bundle.getString("serurl");
		file_url = bundle.getString("fileurl");
		// With an empty nid, the screen only shows a toast: the header is not set up and the
		// WebView is never bound.
		if (Tools.isEmptyStr(nid)) {
			Toast.makeText(context, "参数异常,请在通知列表中进行查看!",
					Toast.LENGTH_SHORT).show();
		} else {
			String nids = SharePreferenceTools.getStringValue(
					CoreConfig.SP_NOTICE_URL_TEMP, context);
			// The leading comma lets the first entry match ",nid,". Only entries followed by a
			// comma are removed: "5,7,9," with nid 7 becomes ",5,7,9,", then ",5,9,", then "5,9,".
			// Because replaceAll takes a regex, nid is used as a pattern.
			nids = "," + nids;
			nids = nids.replaceAll("," + nid + ",", ",").substring(1);
			SharePreferenceTools.editStringValue(CoreConfig.SP_NOTICE_URL_TEMP,
					context, nids);
			init();
		}

	}

	private void init() {
		initHead(1, 1);
		top_title.setText("详情");
		top_right.setText("签收");
		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeSub();

			}
		});
		web = (WebView) findViewById(R.id.sns_web);
		Tools.ShowProgressDialog(context, "正在加载...");
		getStepInfo();
	}

	private void getStepInfo() {
		if (task == null) {
			task = new PublicTask();
		}
		// Asks the selectByUser method for the listed columns of the record whose id equals nid.
		String json = "{\n"
				+ "    \"serviceName\": \"srv_mynotice_sevice_select\",\n"
				+ "    \"queryMethod\":\"selectByUser\","
				+ "    \"colNames\": [\"id\",\t\"title\",\t\"notice_content\",\t\"send_time\",\t\"is_receipt\",\t\"feedback_flag\",\t\"feedback_time\",\"create_user\",\"create_time\"],\n"
				+ " \"condition\":[{\"colName\":\"id\",\"ruleType\":\"eq\",\"value\":\""
				+ nid + "\"}]}";
		String url = ser_url + "/bxsys/selectByUser?scgj=1";
		task.postHttps(context, url, json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				// Only arg "1" is parsed. The first element of data supplies notice_content, and
				// an empty data array throws JSONException, which leads to the toast.
				if ("1".equals(arg)) {
					try {
						JSONObject json = new JSONObject(str)
								.getJSONArray("data").getJSONObject(0);
						// The span wraps long unbroken text inside the WebView width.
						showContent("<span style=\"white-space:normal;word-break:break-all;\">"
								+ json.getString("notice_content") + "</span>");
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "没有查到内容,请进入通知列表查看！",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "没有查到内容,请进入通知列表查看！",
							Toast.LENGTH_SHORT).show();
				}
				// Reached on every path, so the dialog from init is always dismissed.
				Tools.centelProgressdialog();
			}
		});
	}

	private void showContent(String content) {
		// Renders the HTML string directly, with about:blank as the base URL.
		web.loadDataWithBaseURL("about:blank", content, "text/html", "utf-8",
				null);
	}

	/**
	 * Returns the UTF-8 URL encoding of str, or "" if the encoding is rejected.
	 */
	private String fmtString(String str) {
		String notice = "";
		try {
			notice = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return notice;
	}

	private void noticeSub() {
		if (task == null) {
			task = new PublicTask();
		}
		// nid goes into the JSON verbatim as notice_send_id, with the feedback flag set to
		// "signed".
		String sendData = "[{\"notice_send_id\":\"" + nid
				+ "\",\"feedback_flag\":\"已签收\"}]";
		String json = "{\n"
				+ "    \"serviceName\": \"srv_oa_pubinfo_notice_feedback\",\n"
				+ "    \"interfaceName\":\"add\","
				+ "    \"queryMethod\":\"commonAdd\","
				+ "    \"data\":" + sendData + "}";
		String url = ser_url + "/bxsys/commonAdd";
		task.postHttps(context, url, json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				if ("1".equals(arg)) {
					try {
						// Only resultCode SUCCESS counts as signed. Any other code, a parse error
						// or a non-"1" arg shows a failure toast, and the screen closes in each
						// case.
						if ("SUCCESS".equals(new JSONObject(str)
								.getString("resultCode"))) {
							Toast.makeText(context, "签收成功!",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "签收失败!",
									Toast.LENGTH_SHORT).show();
						}
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "签收失败!", Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(context, "没有查到内容,请进入通知列表查看！",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				Tools.centelProgressdialog();
			}
		});
	}

}
