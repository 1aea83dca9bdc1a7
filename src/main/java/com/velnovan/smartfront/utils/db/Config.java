package com.velnovan.smartfront.utils.db;

/**
 * Settings of the school's servers and services. The addresses point at this machine until the
 * start or a test sets them.
 */
public class Config {

	public static String SSO_lOGIN_URL = "http://localhost:8080";
	public static String SERVER_URL = "http://localhost:8080";
	public static String BAIDU_TUISONG_APPKEY = "";
	public static String BUGLY_APPID = "";
	// 原生主界面广播
	public static String BROAD_NATIVE_MAIN = "com.velnovan.smart.cunjin.BROAD_NATIVE_MAIN";

	public static String getSSO_lOGIN_URL() {
		return SSO_lOGIN_URL;
	}
}
