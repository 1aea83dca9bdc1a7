/*
 * Keeps at most one progress dialog, held in a static field: showing a new one first dismisses the
 * old one. Also holds small string, date and random-string helpers.
 */
package com.velnovan.smartfront.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.velnovan.smartfront.pay.utils.PayWxUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

	/**
	 * The dialog keeps the Context it was made with until centelProgressdialog clears this field.
	 */
	private static ProgressDialog progressDialog;

	public static void ShowProgressDialog(Context context, String msg) {
		// Dismissing first keeps an earlier dialog from being left on screen without a reference.
		centelProgressdialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void centelProgressdialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing.
		progressDialog = null;
	}

	public static boolean isEmptyStr(String str) {
		// A whitespace-only string such as "  " also counts as empty.
		return str == null || str.trim().length() == 0;
	}

	public static String getNowDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// 去掉html标签和转义字符
	public static String Html2Text(String html) {
		// Tags are removed before entities are decoded, and "&amp;" is decoded last. So "&amp;lt;"
		// becomes "&lt;", not "<".
		return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
	}

	// 32位随机字符串
	public static String genNonceStr() {
		// 32 characters drawn from lowercase letters and digits.
		return PayWxUtil.getRandomStringByLength(32);
	}
}
