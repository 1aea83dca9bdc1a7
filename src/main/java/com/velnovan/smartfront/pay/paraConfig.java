/*
 * Holds payment configuration strings in static fields shared across the whole process. Each value
 * starts empty until its setter runs, and each getter returns the current field directly. The
 * fields are public, so code can also read or write them without the accessors.
 */
package com.velnovan.smartfront.pay;

public class paraConfig {
	/**
	 * Stays empty until setPAY_APPID or a direct assignment sets it.
	 */
	public static String PAY_APPID = "" ;
	public static String PAY_PID = "";
	public static String RSA2_PRIVATE = "";
	public static String RSA_PRIVATE = "";
	
	public static String PAY_MCHID = "" ;
	public static String PAY_SIGNKEY = "" ;
	
	public static String getPAY_APPID() {
		return PAY_APPID;
	}
	public static void setPAY_APPID(String pAY_APPID) {
		PAY_APPID = pAY_APPID;
	}
	public static String getPAY_PID() {
		return PAY_PID;
	}
	public static void setPAY_PID(String pAY_PID) {
		PAY_PID = pAY_PID;
	}
	public static String getRSA2_PRIVATE() {
		return RSA2_PRIVATE;
	}
	public static void setRSA2_PRIVATE(String rSA2_PRIVATE) {
		RSA2_PRIVATE = rSA2_PRIVATE;
	}
	public static String getRSA_PRIVATE() {
		return RSA_PRIVATE;
	}
	public static void setRSA_PRIVATE(String rSA_PRIVATE) {
		RSA_PRIVATE = rSA_PRIVATE;
	}
	public static String getPAY_MCHID() {
		return PAY_MCHID;
	}
	public static void setPAY_MCHID(String pAY_MCHID) {
		PAY_MCHID = pAY_MCHID;
	}
	public static String getPAY_SIGNKEY() {
		return PAY_SIGNKEY;
	}
	public static void setPAY_SIGNKEY(String pAY_SIGNKEY) {
		PAY_SIGNKEY = pAY_SIGNKEY;
	}
}
