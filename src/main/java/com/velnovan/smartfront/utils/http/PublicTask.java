/*
 * Sends the app's HTTP requests through a client from CoreConfig.getHttps() and reports each
 * outcome to one Public_Callback, as "1" with the response text or "0" with a message. postHttps
 * is the main path. It may auto-login first, then userNumberByUid swaps a #BYUID token for a
 * looked-up user_number, and postHttpsSend fills user placeholders and posts the body. The login
 * and check-code requests copy the client's cookies into CoreConfig.presCookieStore and the saved
 * login cookie, and later requests send both back. The callback is an instance field read only
 * when a reply arrives, so each postCall also redirects replies of requests still pending on this
 * task.
 */
package com.velnovan.smartfront.utils.http;

import android.content.Context;
import android.util.Log;

import com.velnovan.smartfront.utils.FileUtils;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 联网数据类  
 */
public class PublicTask {

	private static PublicTask task;

	// 网络请求工具类
	HttpUtils http = null;
	// loginUtils
	LoginUtils loginUtils = null;
	// 回调接口
	public Public_Callback call;

	/**
	 * Base URLs from the last postHttps call that gave both non-empty; ser_url prefixes the #BYUID
	 * lookup URL, so it stays empty on a task that never received one.
	 */
	protected String sso_url = "";
	protected String ser_url = "";

	public PublicTask() {
	}

	/**
	 * The field is read only inside reply handlers, so setting it right after starting a request,
	 * as postHttps and UserInfoUtils do, still catches that request's reply.
	 */
	public void postCall(Public_Callback call) {
		this.call = call;
	}

	public void postHttps(final Context context, final String url,
			final String jsonStr, String ssourl, String serurl) {
		// An empty serurl or ssourl keeps the earlier pair; the auto-login below still receives
		// the arguments exactly as passed.
		if (!"".equals(serurl) && !"".equals(ssourl)) {
			this.sso_url = ssourl;
			this.ser_url = serurl;
		}

		// Auto-login runs only when no cookie store is held in memory and the auto-login
		// preference is on; on its "1" result the request continues, otherwise the caller gets "0"
		// with the login's message.
		if (CoreConfig.presCookieStore == null
				&& SharePreferenceTools.getBooleanValue(CoreConfig.login_auto,
						context)) {
			// One LoginUtils is created lazily and reused for later auto-logins on this task.
			if (loginUtils == null) {
				loginUtils = new LoginUtils();
			}
			loginUtils.autoLogin(context, ssourl, serurl);
			loginUtils.postCall(new Public_Callback() {

				@Override
				public void callback(String arg, String str) {
					if ("1".equals(arg)) {
						userNumberByUid(context, url, jsonStr);
					} else {
						if (call != null) {
							call.callback("0", str);
						}
					}

				}
			});
		} else {
			userNumberByUid(context, url, jsonStr);
		}
	}

	public void userNumberByUid(final Context context, final String url,
			final String jsonStr) {
		// Without a #BYUID token the body is sent at once; with one, a second request to ser_url
		// first resolves the uid, and the body is sent only after that lookup succeeds.
		if (jsonStr.contains("#BYUID")) {
			// The token runs from "#BYUID" to the next '#'. For "#BYUID-42#", byuid is
			// "#BYUID-42#" and uid is ["BYUID","42"], so uid[1] is "42".
			final String byuid = jsonStr.substring(jsonStr.indexOf("#BYUID"),
					jsonStr.indexOf("#", jsonStr.indexOf("#BYUID") + 1) + 1);
			// The token must hold a '-' before the uid, since uid[1] is read below.
			final String[] uid = byuid.replaceAll("#", "").split("-");
			String byuidJson = "{\n"
					+ "    \"serviceName\": \"srv_user_disp_select\",\n"
					+ "    \"colNames\": [\n"
					+ "        \"*\"\n"
					+ "    ],\n "
					+ "\"condition\":[{\"colName\":\"uid\",\"ruleType\":\"eq\",\"value\":\""
					+ uid[1] + "\"}]}";
			String byurl = ser_url + "/bxsys/select?scgj=1";
			// A fresh UserInfoUtils with its own PublicTask makes the lookup, so its reply reaches
			// the callback below and not this task's call.
			UserInfoUtils uinfo = new UserInfoUtils();
			uinfo.selectUserNumberByUid(context, byurl, byuidJson);
			uinfo.setI(new Public_Callback() {

				@Override
				public void callback(String arg, String str) {
					String s = jsonStr;
					String nstr = "";
					if ("1".equals(arg)) {
						try {
							JSONObject jso = new JSONObject(str);
							String state = "";
							try {
								// A reply without a state key leaves state empty, which is
								// accepted like SUCCESS.
								state = jso.getString("state");
							} catch (Exception e) {
								Log.i("usernumber by uid ", str);
							}
							if ("".equals(state) || "SUCCESS".equals(state)) {
								// No user row, or an empty first row, is treated as "user not found".
								if (jso.getJSONArray("data").length() == 0
										|| jso.getJSONArray("data").getJSONObject(0).length() == 0) {
									if (call != null) {
										call.callback("0", "用户" + uid[1]
												+ "信息查询失败！");
									}
								} else {
									if (jso.getJSONArray("data").length() > 0) {
										JSONObject userObj = jso.getJSONArray(
												"data").getJSONObject(0);
										// Every occurrence of the token is replaced, e.g.
										// {"to":"#BYUID-42#"} becomes {"to":"u0042"} when the
										// first row's user_number is u0042, and the result
										// continues to postHttpsSend.
										nstr = s.replaceAll(byuid,
												userObj.getString("user_number"));
										postHttpsSend(context, url, nstr);
									}
								}
							} else {
								if (call != null) {
									call.callback("0", "用户" + uid[1] + "查询失败！");
								}
							}
						} catch (JSONException e) {
							// Unparseable JSON, a missing data array or a row without user_number
							// ends here with "0","0".
							if (call != null) {
								call.callback("0", "0");
							}
						}
					} else {
						if (call != null) {
							call.callback("0", "0");
						}
					}

				}
			});
		} else {
			postHttpsSend(context, url, jsonStr);
		}
	}

	public void postHttpsSend(final Context context, final String url,
			String jsonStr) {
		// Placeholders take the logged-in values from preferences, e.g. ${UID} becomes the saved
		// login_uid; a body without placeholders passes unchanged.
		jsonStr = jsonStr.replace("${UID}", SharePreferenceTools
				.getStringValue(CoreConfig.login_uid, context));
		jsonStr = jsonStr.replace("${USERNUMBER}", SharePreferenceTools
				.getStringValue(CoreConfig.login_username, context));
		jsonStr = jsonStr.replace("${USERDISP}", SharePreferenceTools
				.getStringValue(CoreConfig.login_userdisp, context));
		RequestParams params = new RequestParams();
		// Final copy of the filled body for the reply handler's log and its empty check.
		final String requestjsonStr = jsonStr;
		try {
			params.setBodyEntity(new StringEntity(jsonStr, "UTF-8"));
			// Any body containing <xml> is sent as XML; every other body as JSON.
			if (jsonStr.contains("<xml>")) {
				params.setContentType(ContentType.APPLICATION_XML.toString());
			} else {
				params.setContentType(ContentType.APPLICATION_JSON.toString());
			}

			// The saved cookie string goes out as a header in addition to the in-memory cookie
			// store configured on the client below.
			params.setHeader("Cookie", ""
					+ SharePreferenceTools.getStringValue(
							CoreConfig.login_cookie, context));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http = CoreConfig.getHttps();
		http.configCookieStore(CoreConfig.presCookieStore);
		// Cache expiry for this request's responses; uploads and downloads use 11000 instead.
		http.configCurrentHttpCacheExpiry(16500L);

		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String str = responseInfo.result;
						// In debug mode each exchange is logged and appended to log.txt; the name
						// is joined to SD_DIR_PATH with no separator, so the file lands inside
						// that directory only if the path ends with one.
						if (CoreConfig.debug) {
							StringBuffer sb = new StringBuffer();
							sb.append("************************"
									+ Tools.getNowDate()
									+ "*************************************\n");
							sb.append("URL：" + url + "\n");
							sb.append("请求数据：" + requestjsonStr + "\n");
							sb.append("返回结果" + str + "\n\n");
							Log.i("publictask", sb.toString());
							String logPath = CoreConfig.SD_DIR_PATH + "";
							File f = new File(logPath);
							if (!f.exists()) {
								f.mkdirs();
							}
							logPath = logPath + "log.txt";
							FileUtils.addTxtContent(logPath, sb.toString());
						}
						// The shared client field is dropped after each response. postLoginHttps
						// and getLoginCheckCodeImg read their own client instead.
						http = null;
						if (call != null) {
							// Both branches report success; the response body is passed only when
							// Tools.isEmptyStr finds the request text non-empty.
							if (!Tools.isEmptyStr(requestjsonStr)) {
								if (call != null) {
									call.callback("1", responseInfo.result + "");
								}
							} else {
								if (call != null) {
									call.callback("1", "");
								}
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						http = null;
						if (call != null) {
							call.callback("0", "0");
						}
					}
				});
	}

	/**
	 * 
	 * @Title: upLoadFileIn
	 * @Description: 上传文件到应用平台
	 * @param @param context
	 * @param @param url
	 * @param @param filePath
	 * @param @param file_no 为空时不提交
	 * @return void 返回类型
	 */
	public void upLoadFileIn(final Context context, final String url,
			String filePath, String file_no) {

		// Uploads configure the same shared cookie store but, unlike the send methods, leave the
		// http field set after the reply.
		http = CoreConfig.getHttps();
		http.configCookieStore(CoreConfig.presCookieStore);
		http.configCurrentHttpCacheExpiry(11000L);
		RequestParams params = new RequestParams();
		try {
			params.setHeader("Cookie", ""
					+ SharePreferenceTools.getStringValue(
							CoreConfig.login_cookie, context));
		} catch (Exception e) {
			e.printStackTrace();
		}

		filePath = filePath.replace("file:///", "/").replace("file:", "");
		if (filePath.contains("?")) {
			filePath = filePath.substring(0, filePath.indexOf("?"));
		}
		File f = new File(filePath);
		// The existence check only logs; the file part is added even when the path does not exist.
		if (f.exists()) {
			Log.i("pub", "file>>");
		}
		// The file and service fields go out as a multipart form body.
		params.addBodyParameter("file", new File(filePath));
		params.addBodyParameter("serviceName", "srv_bxfile_service");
		params.addBodyParameter("interfaceName", "add");
		if (!StringUtils.isEmpty(file_no)) {
			params.addBodyParameter("file_no", file_no);
		}
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("publictask>>update>>", responseInfo.result);
						if (call != null) {
							call.callback("1", responseInfo.result + "");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (call != null) {
							call.callback("0", "0");
						}
					}
				});
	}

	public void downFile(final Context context, final String url) {
		// Downloads always target the same temp file under SD_DIR_PATH/map, and no cookie store is
		// configured on the client here.
		http = CoreConfig.getHttps();
		http.configCurrentHttpCacheExpiry(11000L);
		File df = new File(CoreConfig.SD_DIR_PATH);
		if (!df.exists()) {
			df.mkdirs();
		}
		http.download(url, CoreConfig.SD_DIR_PATH + "/map/a.temp", true, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// The result is the downloaded File, passed as its string form, which is
						// its path.
						if (call != null) {
							call.callback("1", responseInfo.result + "");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (call != null) {
							call.callback("0", "0");
						}
					}
				});
	}

	public void postHttpsMapSend(final Context context, final String url,
			final Map<String, String> map) {
		RequestParams params = new RequestParams();
		// A null map sends a request with no form fields.
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.addBodyParameter(entry.getKey(), entry.getValue());
			}
		}
		try {
			params.setHeader("Cookie", ""
					+ SharePreferenceTools.getStringValue(
							CoreConfig.login_cookie, context));
		} catch (Exception e) {
			e.printStackTrace();
		}

		http = CoreConfig.getHttps();
		http.configCookieStore(CoreConfig.presCookieStore);
		http.configCurrentHttpCacheExpiry(16500L);

		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String str = responseInfo.result;
						if (CoreConfig.debug) {
							StringBuffer sb = new StringBuffer();
							sb.append("************************"
									+ Tools.getNowDate()
									+ "*************************************\n");
							sb.append("URL：" + url + "\n");
							// A null map is logged as "null".
							sb.append("请求数据：" + String.valueOf(map) + "\n");
							sb.append("返回结果" + str + "\n\n");
							Log.i("publictask", sb.toString());
							String logPath = CoreConfig.SD_DIR_PATH + "";
							File f = new File(logPath);
							if (!f.exists()) {
								f.mkdirs();
							}
							logPath = logPath + "log.txt";
							FileUtils.addTxtContent(logPath, sb.toString());
						}
						http = null;
						if (call != null) {
							call.callback("1", responseInfo.result + "");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						http = null;
						if (call != null) {
							call.callback("0", "0");
						}
					}
				});
	}

	/**
	 * 
	 * @Title: postLoginHttps
	 * @Description: 用作登录时调用方法... 登录时不带身份验证
	 * @param @param context
	 * @param @param url
	 * @param @param jsonStr
	 * @return void 返回类型
	 */
	public void postLoginHttps(final Context context, final String url,
			final String jsonStr) {
		// The in-memory store and the saved cookie are cleared before the request, so the login
		// carries no earlier session and a failed login leaves none stored.
		CoreConfig.presCookieStore = null;
		SharePreferenceTools.delConfig(CoreConfig.login_cookie, context);
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(jsonStr, "UTF-8"));
			params.setContentType(ContentType.APPLICATION_JSON.toString());
			params.setHeader("Cookie", ""
					+ SharePreferenceTools.getStringValue(
							CoreConfig.login_cookie, context));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http = CoreConfig.getHttps();
		http.configCookieStore(CoreConfig.presCookieStore);
		http.configCurrentHttpCacheExpiry(16500L);
		// The reply reads this request's own client: another reply may have dropped the field.
		final HttpUtils loginHttp = http;
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("login>>>", responseInfo.result);
						String str = responseInfo.result;
						if (CoreConfig.debug) {
							StringBuffer datasb = new StringBuffer();
							datasb.append("************************"
									+ Tools.getNowDate()
									+ "*************************************\n");
							datasb.append("URL：" + url + "\n");
							// 登录请求含密码，不写入日志
							datasb.append("请求数据：" + "***" + "\n");
							datasb.append("返回结果" + str + "\n\n");
							Log.i("publictask", datasb.toString());
							String logPath = CoreConfig.SD_DIR_PATH + "";
							File f = new File(logPath);
							if (!f.exists()) {
								f.mkdirs();
							}
							logPath = logPath + "log.txt";
							FileUtils.addTxtContent(logPath, datasb.toString());
						}

						// 保存cookie
						if (loginHttp != null) {
							DefaultHttpClient hc = (DefaultHttpClient) loginHttp
									.getHttpClient();
							if (hc != null) {
								CookieStore cookieStore = hc.getCookieStore();
								if (cookieStore != null) {
									List<Cookie> cookies = cookieStore
											.getCookies();
									// Cookies are joined as name=value; pairs, e.g. JSESSIONID=abc
									// and lang=zh give JSESSIONID=abc;lang=zh;, and an empty
									// cookie list saves an empty string.
									StringBuffer sb = new StringBuffer();
									if (cookies != null && cookies.size() > 0) {
										for (Cookie cookie : cookies) {
											if (cookie != null) {
												try {
													sb.append(cookie.getName());
												} catch (Exception e) {
													sb.append("");
												}
												sb.append("=");
												try {
													sb.append(cookie.getValue());
												} catch (Exception e) {
													sb.append("");
												}
												sb.append(";");
											}
										}
									}
									// The string feeds the Cookie header of later requests and the
									// store is configured on later clients; both are updated only
									// when the client has a cookie store.
									SharePreferenceTools
											.editStringValue(
													CoreConfig.login_cookie,
													context, sb.toString());
									CoreConfig.presCookieStore = cookieStore;
								}
							}
						}
						if (call != null) {
							call.callback("1", responseInfo.result + "");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (call != null) {
							call.callback("0", "0");
						}
					}
				});
	}

	/**
	 * 
	 * @Title: getLoginCheckCodeImg
	 * @Description: 获取登录校验码 保存为cookie
	 * @param @param context
	 * @param @param url
	 * @return void 返回类型
	 */
	public void getLoginCheckCodeImg(final Context context, final String url) {
		// The check-code image goes to a fixed temp path, and the client's cookies afterwards
		// replace both saved forms, as in postLoginHttps; the in-memory store is not configured on
		// the client before this request.
		http = CoreConfig.getHttps();
		http.configCurrentHttpCacheExpiry(11000L);
		final HttpUtils codeHttp = http;
		File df = new File(CoreConfig.SD_DIR_PATH);
		if (!df.exists()) {
			df.mkdirs();
		}
		http.download(url, CoreConfig.SD_DIR_PATH + "/code/a.temp", true, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Reads this request's own client, like postLoginHttps.
						DefaultHttpClient hc = (DefaultHttpClient) codeHttp
								.getHttpClient();
						// Unlike postLoginHttps there are no null checks here: the client, its
						// store and the cookie list must all be present.
						CookieStore cookieStore = hc.getCookieStore();
						List<Cookie> cookies = cookieStore.getCookies();
						StringBuffer sb = new StringBuffer();
						for (Cookie cookie : cookies) {
							if (cookie != null) {
								try {
									sb.append(cookie.getName());
								} catch (Exception e) {
									sb.append("");
								}
								sb.append("=");
								try {
									sb.append(cookie.getValue());
								} catch (Exception e) {
									sb.append("");
								}
								sb.append(";");
							}
						}
						SharePreferenceTools.editStringValue(
								CoreConfig.login_cookie, context, sb.toString());
						CoreConfig.presCookieStore = cookieStore;
						// The result passed on is the saved image file's path.
						if (call != null) {
							call.callback("1", responseInfo.result + "");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (call != null) {
							call.callback("0", "0");
						}
					}
				});
	}
}
