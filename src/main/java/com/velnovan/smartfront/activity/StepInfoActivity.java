/*
 * Fetches one row over a POST select request and shows an HTML text field from that row in a
 * WebView. onCreate reads the server URLs and name from the intent. init then reads arg and pid,
 * shows a progress dialog and calls getStepInfo. getStepInfo chooses the query: "index" reads the
 * school description by smart_name, and anything else reads a registration step's description by
 * pid. The response callback renders the text through showContent or shows a toast, then closes
 * the dialog.
 */
package com.velnovan.smartfront.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.base.BaseActivity;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepInfoActivity extends BaseActivity {
	WebView web;
	String arg = "";
	String pid = "";
	Context context;
	PublicTask task;
	protected String sso_url = "" ;
	protected String ser_url = "" ;
	protected String file_url = "" ;
	protected String smart_name = "" ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_comment);
		context = this;
		
		// The launching intent must carry extras, because getExtras returns null when there are
		// none and the getString calls below would then throw.
		Bundle bundle=getIntent().getExtras();
		sso_url = bundle.getString("ssourl");
		ser_url = bundle.getString("serurl");
		file_url = bundle.getString("fileurl");
		smart_name = getIntent().getStringExtra("smartname");
		// init runs after setContentView because it looks up views. It runs after the URL fields
		// are set because getStepInfo builds its request from them.
		init();
	}

	private void init() {
		initHead(1, 0);
		top_title.setText("说明");
		
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		web = (WebView) findViewById(R.id.sns_web);
		arg = getIntent().getStringExtra("arg");
		pid = getIntent().getStringExtra("pid");
		// The dialog stays up until the request callback dismisses it.
		Tools.ShowProgressDialog(context, "正在加载...");
		getStepInfo();
	}
	
	private void getStepInfo() {
		// The task is created lazily and kept in the field, so repeated calls reuse one
		// PublicTask.
		if(task == null)task = new PublicTask();
		// Calling equals on the literal keeps a missing arg extra from throwing. A null or any
		// other value takes the step branch.
		if("index".equals(arg)){
			// The body asks for all columns of one row whose school_number equals smart_name.
			String jsonsrv = "{\n"+
					"    \"serviceName\": \"srv_sys_parameter_config_select\",\n"+
					"    \"queryMethod\":\"selectOne\","+
					"    \"colNames\": [\n"+
					"        \"*\"\n"+
					"    ],\n"+
					" \"condition\":[{\"colName\":\"school_number\",\"ruleType\":\"eq\",\"value\":\""+smart_name+"\"}]}";
			String tasksrvurl = ser_url + "/bxsys/select?scgj=1" ;
			task.postHttps(context, tasksrvurl, jsonsrv, sso_url, ser_url) ;
			task.postCall(new Public_Callback() {					
				@Override
				public void callback(String type, String str) {
					// A type of "1" marks a successful response. Any other type gets the same
					// toast as a parse failure.
					if("1".equals(type)){						
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(str);
							JSONArray dataArr = jsonObject.getJSONArray("data");
							// Only the first row of data is used. An empty data array throws
							// JSONException, which lands in the catch below.
							JSONObject json = dataArr.getJSONObject(0);
							showContent(json.getString("school_desp"));
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, "没有基础地图", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context, "没有基础地图", Toast.LENGTH_SHORT).show();
					}
					// This runs on every path, so the dialog closes whether or not content was
					// shown.
					Tools.centelProgressdialog();
				}
			});	
		}else{
			// The request has the same shape as the index branch but matches step_serial_no
			// against pid and later reads the description column.
			String jsonsrv = "{\n"+
					"    \"serviceName\": \"srv_stu_new_register_step_select\",\n"+
					"    \"queryMethod\":\"selectOne\","+
					"    \"colNames\": [\n"+
					"        \"*\"\n"+
					"    ],\n"+
					" \"condition\":[{\"colName\":\"step_serial_no\",\"ruleType\":\"eq\",\"value\":\""+pid+"\"}]}";
			String tasksrvurl = ser_url + "/bxsys/select?scgj=1" ;
			task.postHttps(context, tasksrvurl, jsonsrv, sso_url, ser_url) ;
			task.postCall(new Public_Callback() {					
				@Override
				public void callback(String type, String str) {
					if("1".equals(type)){						
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(str);
							JSONArray dataArr = jsonObject.getJSONArray("data");
							JSONObject json = dataArr.getJSONObject(0);
							showContent(json.getString("description"));
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, "没有基础地图", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context, "没有基础地图", Toast.LENGTH_SHORT).show();
					}
					Tools.centelProgressdialog();
				}
			});	
		}
		
	}

	private void showContent(String text) {
		// The text is loaded as HTML in UTF-8, with about:blank as base URL and no history URL.
		web.loadDataWithBaseURL("about:blank", text, "text/html", "utf-8", null);
	}

	/**
	 * URL-encodes str as UTF-8, so "a b" becomes "a+b". If the charset were unsupported, it
	 * returns the empty string.
	 */
	private String fmtString(String str) {
		String notice = "" ;
		try {
			notice = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return notice ;
	}

}
