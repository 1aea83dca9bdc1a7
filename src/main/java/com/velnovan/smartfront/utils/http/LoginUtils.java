/*
 * Drives the app's login against two servers and its version check. userLogin and autoLogin build
 * a JSON body of user number and password (autoLogin takes them from saved preferences) and hand
 * it to userLoginSend, which posts to the SSO server. A SUCCESS state chains into getUserUid,
 * which fetches the user record from the service server and saves it to preferences. Each step
 * reuses the one PublicTask, replacing its callback each time, and reports the outcome through the
 * shared call field as ("1" or "0", message), so postCall must be called before any request.
 * versionUpdate compares the installed version code with the newest server row and may open
 * updateDialog.
 */
package com.velnovan.smartfront.utils.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velnovan.smartfront.activity.LoginActivity;
import com.velnovan.smartfront.utils.DialogUtils;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.db.CoreConfig;

import io.dcloud.PandoraEntryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

	/**
	 * Listener that every result is reported to; it is null until postCall sets it, and each
	 * callback path dereferences it.
	 */
	public Public_Callback call;

	/**
	 * One PublicTask shared by all requests; userLoginSend or versionUpdate creates it lazily, and
	 * getUserUid relies on it already existing.
	 */
	protected PublicTask task;

	public void postCall(Public_Callback call) {
		this.call = call;
	}

	public void userLogin(final Context context, String name, String pwd, final String ssourl, final String serurl,
			String code) {
		// A non-empty code becomes a JSON fragment appended after the pwd line, e.g. "1234" gives
		// ,"verificationCode":"1234"; an empty code stays "" and adds nothing.
		if (!"".equals(code)) {
			code = ",\"verificationCode\":" + JSONObject.quote(code);
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int version_code = 0;
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			version_code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// JSONObject.quote escapes and wraps each value, so quotes or backslashes in the name or
		// password keep the body valid JSON.
		String dataSendJson = "{\n" + "\t\"user_number\": " + JSONObject.quote(name) + ",\n" + "\t\"pwd\": "
				+ JSONObject.quote(pwd) + "\n" + code + "}";

		// Both flags are false, so failures are reported to the caller rather than sending the
		// user back to LoginActivity.
		userLoginSend(context, dataSendJson, false, name, pwd, ssourl, serurl, false);
	}

	public void autoLogin(final Context context, final String ssourl, final String serurl) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int version_code = 0;
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			version_code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Credentials come from the preferences that getUserUid saves after an earlier successful
		// login.
		String dataSendJson = "{\n" + "\t\"user_number\": "
				+ JSONObject.quote(SharePreferenceTools.getStringValue(CoreConfig.login_username, context)) + ",\n"
				+ "\t\"pwd\": "
				+ JSONObject.quote(SharePreferenceTools.getStringValue(CoreConfig.login_password, context)) + "\n"
				+ "}";
		// Both flags are true, so any failure clears the saved login and opens LoginActivity.
		userLoginSend(context, dataSendJson, true,
				SharePreferenceTools.getStringValue(CoreConfig.login_username, context),
				SharePreferenceTools.getStringValue(CoreConfig.login_password, context), ssourl, serurl, true);
	}

	// 登录信息发送
	public void userLoginSend(final Context context, String send, final boolean auto, final String name,
			final String pwd, final String ssourl, final String serurl, final boolean isAuto) {
		if (task == null) {
			task = new PublicTask();
		}
		// The login endpoint is on the SSO server, not on serurl.
		String url = ssourl + "/bxsyslogin?scgj=1";
		task.postLoginHttps(context, url, send);

		// Maps the response: arg "1" means a body arrived, and the state field then decides
		// between fetching the user record, reporting a failure, or passing resultMessage through.
		task.postCall(new Public_Callback() {

			@Override
			public void callback(String arg, String str) {
				if ("1".equals(arg)) {
					JSONObject jsonObjectUid = null;
					try {
						jsonObjectUid = new JSONObject(str);
						String state = jsonObjectUid.getString("state");
						if ("SUCCESS".equals(state)) {
							getUserUid(context, name, pwd, auto, ssourl, serurl);
						} else if ("FAILURE".equals(jsonObjectUid.getString("state"))) {
							// On automatic login, report a generic message, return the user to
							// LoginActivity with both server URLs, and clear the stored login.
							if (isAuto) {
								call.callback("0", "登录信息验证异常,或服务器请求失败,请稍后再试！");
								Intent intent = new Intent(context, LoginActivity.class);
								intent.putExtra("sso_url", ssourl);
								intent.putExtra("ser_url", serurl);
								context.startActivity(intent);
								CoreConfig.exitLogin(context);
							} else {
								String resultCode = jsonObjectUid.getString("resultCode");
								// FORCED_UPGRADE is passed as the message itself so the caller can
								// recognise it; other failures pass the server's resultMessage.
								if ("FORCED_UPGRADE".equals(resultCode)) {
									call.callback("0", resultCode);
								} else {
									call.callback("0", jsonObjectUid.getString("resultMessage"));
								}
							}
							CoreConfig.exitLogin(context);
						} else {
							// Any state other than SUCCESS or FAILURE keeps the saved login and
							// only reports resultMessage.
							call.callback("0", jsonObjectUid.getString("resultMessage"));
						}
					} catch (JSONException e) {
						// An unparseable body or a missing state or message field lands here.
						e.printStackTrace();
						if (isAuto) {
							call.callback("0", "登录信息验证异常,或服务器请求失败,请稍后再试！");
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtra("sso_url", ssourl);
							intent.putExtra("ser_url", serurl);
							context.startActivity(intent);
							CoreConfig.exitLogin(context);
						} else {
							call.callback("0", "登录异常,请稍后重试!");
						}
						CoreConfig.exitLogin(context);
					}
				} else {
					// A non-"1" arg means the request itself failed.
					if (isAuto) {
						call.callback("0", "登录信息验证异常,或服务器请求失败,请稍后再试！");
						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra("sso_url", ssourl);
						intent.putExtra("ser_url", serurl);
						context.startActivity(intent);
						CoreConfig.exitLogin(context);
					} else {
						call.callback("0", "服务器或网络异常,请稍候重试!");
					}
					CoreConfig.exitLogin(context);
				}
			}
		});
	}

	// 获取登录人的用户信息
	public void getUserUid(final Context context, final String name, final String pwd, final boolean auto,
			final String ssourl, final String serurl) {
		String urldata1 = "{\n" + "    \"serviceName\": \"userService_select\",\n" + "    \"colNames\": [\n"
				+ "        \"*\"\n" + "    ]\n" + "}";
		String url = serurl + "/bxsys/selectByUser";
		try {
			// Blocks the calling thread for 500 ms before the second request.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// The query asks for all columns of the current user's record on the service server.
		task.postHttps(context, url, urldata1, ssourl, serurl);
		task.postCall(new Public_Callback() {

			@Override
			public void callback(String arg, String str) {
				// Dismisses the progress dialog on every outcome before branching.
				DialogUtils.centelProgressdialog();
				if (!"1".equals(arg)) {
					call.callback("0", "服务器或网络异常,请稍候重试!");
					return;
				}
				JSONObject jsonUser = null;
				JSONArray jsonArrayUser = null;
				try {
					jsonUser = new JSONObject(str);
					String state = "";
					// A missing state field leaves state empty, so the response is treated as data
					// instead of failing.
					try {
						state = jsonUser.getString("state");
					} catch (Exception e) {
					}
					if ("FAILURE".equals(state)) {
						Toast.makeText(context, jsonUser.getString("resultMessage"), Toast.LENGTH_SHORT).show();
						// The server message is already shown as a Toast, so the caller gets an
						// empty message.
						call.callback("0", "");
					} else {
						jsonArrayUser = jsonUser.getJSONArray("data");
						if (jsonArrayUser.length() > 0) {
							// Only the first returned row is used.
							jsonUser = jsonArrayUser.getJSONObject(0);
							SharePreferenceTools.editStringValue(CoreConfig.login_uid, context,
									jsonUser.getString("uid"));
							SharePreferenceTools.editStringValue(CoreConfig.login_userdisp, context,
									jsonUser.getString("user_disp"));
							SharePreferenceTools.editStringValue(CoreConfig.login_usertype, context,
									jsonUser.getString("user_type"));
							SharePreferenceTools.editStringValue(CoreConfig.login_deptname, context,
									jsonUser.getString("dept_name"));
							SharePreferenceTools.editStringValue(CoreConfig.login_realname, context,
									jsonUser.getString("real_name"));
							SharePreferenceTools.editStringValue(CoreConfig.login_username, context,
									jsonUser.getString("user_number"));
							// The saved password is the one entered, not a server value;
							// login_auto set to true lets autoLogin reuse these credentials.
							SharePreferenceTools.editStringValue(CoreConfig.login_password, context, pwd);
							SharePreferenceTools.editBooleanValue(CoreConfig.login_auto, context, true);
							Toast.makeText(context, "登录成功!", Toast.LENGTH_SHORT).show();
							// context must be an Activity for the cast below; result code 500 with
							// the wxpay extra is set as that activity's result.
							Intent mIntent = new Intent(context, PandoraEntryActivity.class);
							mIntent.putExtra("wxpay", "500");
							((Activity) context).setResult(500, mIntent);

							call.callback("1", "");
						} else {
							call.callback("0", "没有查询到用户基本信息！");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					call.callback("0", "用户基本信息处理异常!");
				}
			}
		});
	}

	public void versionUpdate(final Context context, final String serurl, final String cus_name, final boolean f) {
		if (task == null) {
			task = new PublicTask();
		}
		// Sorted by version_code descending and filtered to Android rows, so row 0 is the newest
		// Android release.
		String jsonStr = "{\"serviceName\":\"srv_app_version_control_select\","
				+ "\"queryMethod\":\"select\",\"colNames\":[\"*\"]," + "\"page\":{\"pageNo\":1,\"rownumber\":2},"
				+ "\"order\":[{\"colName\":\"version_code\",\"orderType\":\"desc\"}],"
				+ "\"condition\":[{\"colName\":\"version_support_system\",\"ruleType\":\"eq\",\"value\":\"Android版\"}]"
				+ "}";

		String url = serurl + "/bxsys/anonymous/select";
		task.postHttpsSend(context, url, jsonStr);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				if ("1".equals(arg)) {
					JSONObject objVersion;
					try {
						objVersion = new JSONObject(str);
						JSONArray arr = objVersion.getJSONArray("data");
						if (arr != null && arr.length() > 0) {
							objVersion = arr.getJSONObject(0);

							PackageManager manager = context.getPackageManager();
							PackageInfo info = null;

							try {
								info = manager.getPackageInfo(context.getPackageName(), 0);
								int vcode = info.versionCode;
								// Example: installed 12 and server 15 opens the dialog; an equal
								// or lower server code does nothing.
								if (vcode < objVersion.getInt("version_code")) {
									// fileurl is appended to the download query unencoded.
									String path = serurl + "/download?scgj=1&filePath=" + objVersion.getString("fileurl");
									updateDialog(context, cus_name, objVersion.getString("version_name"), path, f);
								}
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Logs the raw response for every answer with arg "1", even when parsing
					// failed.
					Log.i("version", str);
				}
			}
		});
	}

	public void updateDialog(final Context context, String cus_name, String vname, final String path, boolean f) {
		SweetAlertDialog sd = new SweetAlertDialog(context);
		sd.setCancelable(true);
		sd.setCanceledOnTouchOutside(true);
		// f marks a forced update with no cancel button and a dialog that cannot be cancelled;
		// otherwise both are allowed.
		if (!f) {
			sd.setCancelText("取消");
		}
		sd.setConfirmText("确定");
		sd.setTitleText("提示信息");
		if (!f) {
			sd.setContentText("您有新版本未安装，\n是否要升级到最新版本!");
			sd.setCancelable(true);
		} else {
			sd.setContentText("我们已经对系统进行了升级，\n为了不影响您的使用，\n强烈建议您更新最新版本！");
			// This overrides the setCancelable(true) made above.
			sd.setCancelable(false);
		}
		sd.show();
		sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				// Confirming hands the download URL to whichever app handles ACTION_VIEW for it.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(path);
				intent.setData(content_url);
				context.startActivity(intent);
			}
		});
	}
}
