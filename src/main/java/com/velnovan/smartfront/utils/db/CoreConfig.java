/*
 * Holds process-wide static state: the main Context, payment parameters and results, the current
 * out-trade number, the session cookie store, the debug flag and the storage path. Also holds the
 * preference key names, the login check and logout over SharePreferenceTools, and one lazily
 * created HttpUtils.
 */
package com.velnovan.smartfront.utils.db;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.HttpUtils;
import com.velnovan.smartfront.pay.paraConfig;
import com.velnovan.smartfront.pay.utils.WxPayRes;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.Tools;

import org.apache.http.client.CookieStore;
import org.dom4j.Element;

public class CoreConfig {

	/**
	 * MainActivity sets this; InfoWinAdapter and TcpClient read it.
	 */
	public static Context mainContext;
	// 支付参数
	public static paraConfig para;
	// 统一下单返回
	public static Element callPara;
	public static WxPayRes payRes;
	/**
	 * Empty until the first Alipay order; each buildOrderParamMap call overwrites it.
	 */
	public static String outTrade_no = "";
	// 微信统一下单地址
	public static String unifideorder_url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	/**
	 * exitLogin clears this, so the next login starts without the old cookies.
	 */
	public static CookieStore presCookieStore;
	// 请求日志写入 SD_DIR_PATH/log.txt
	public static boolean debug = false;
	/**
	 * Computed once when the class loads; the trailing slash lets a file name be appended
	 * directly.
	 */
	public static String SD_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxsmart/";

	/**
	 * The keys below name entries in the "bx_smart_config" preferences.
	 */
	public static final String SP_NOTICE_URL_TEMP = "sp_notice_url_temp";
	public static final String login_uid = "login_uid";
	public static final String login_username = "login_username";
	public static final String login_userdisp = "login_userdisp";
	public static final String login_usertype = "login_usertype";
	public static final String login_deptname = "login_deptname";
	public static final String login_realname = "login_realname";
	public static final String login_password = "login_password";
	public static final String login_auto = "login_auto";
	public static final String login_cookie = "login_cookie";

	private static HttpUtils http;

	/**
	 * Both a non-blank saved username and a true auto flag are needed. Username "2023001" with
	 * auto false gives false.
	 */
	public static boolean userIsLogin(Context context) {
		return !Tools.isEmptyStr(SharePreferenceTools.getStringValue(login_username, context))
				&& SharePreferenceTools.getBooleanValue(login_auto, context);
	}

	/**
	 * Username, display name, type, department and real name stay saved. Removing login_auto makes
	 * userIsLogin false, since a missing key reads as false.
	 */
	public static void exitLogin(Context context) {
		SharePreferenceTools.delConfig(login_uid, context);
		SharePreferenceTools.delConfig(login_password, context);
		SharePreferenceTools.delConfig(login_cookie, context);
		SharePreferenceTools.delConfig(login_auto, context);
		presCookieStore = null;
	}

	// 共用一个连接,验证码的会话留给随后的登录
	public static HttpUtils getHttps() {
		// Created on the first call and reused for the rest of the process.
		if (http == null) {
			http = new HttpUtils();
		}
		return http;
	}

	public static String getLoginImgCodeUrl(String ssourl) {
		return ssourl + "/imgcode";
	}
}
