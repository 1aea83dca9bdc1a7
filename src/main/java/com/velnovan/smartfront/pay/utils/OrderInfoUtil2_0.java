/*
 * Builds, URL-encodes and RSA-signs the parameters of an Alipay app payment order.
 * buildOrderParamMap makes a new out-trade number, publishes it in CoreConfig.outTrade_no, and
 * wraps the order fields as JSON in biz_content. buildOrderParam and getSign each read such a map.
 * buildOrderParam keeps the map's insertion order and URL-encodes each value. getSign sorts the
 * keys, joins the raw values, signs the result and returns a ready "sign=..." pair.
 */
package com.velnovan.smartfront.pay.utils;

import android.util.Base64;

import com.velnovan.smartfront.utils.db.CoreConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝 alipay.trade.app.pay 订单参数和签名
 */
public class OrderInfoUtil2_0 {

	public static Map<String, String> buildOrderParamMap(String app_id, boolean rsa2, String amount,
			String subject, String body) {
		// The number is "ALI", then 17 timestamp digits, then 4 random characters: 24 characters
		// in all. Two calls in the same millisecond differ only in the random part.
		String outTradeNo = "ALI" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ PayWxUtil.getRandomStringByLength(4);
		// Shared static state that every call overwrites, so readers see only the latest order's
		// number.
		CoreConfig.outTrade_no = outTradeNo;
		JSONObject biz = new JSONObject();
		try {
			biz.put("timeout_express", "30m");
			biz.put("product_code", "QUICK_MSECURITY_PAY");
			biz.put("total_amount", amount);
			biz.put("subject", subject);
			biz.put("body", body);
			biz.put("out_trade_no", outTradeNo);
		} catch (JSONException e) {
			// Rethrown unchecked, so callers do not have to handle JSONException.
			throw new IllegalStateException(e);
		}
		// Insertion order is the output order of buildOrderParam, and the keys are added in
		// alphabetical order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("app_id", app_id);
		map.put("biz_content", biz.toString());
		map.put("charset", "utf-8");
		map.put("method", "alipay.trade.app.pay");
		map.put("sign_type", rsa2 ? "RSA2" : "RSA");
		// This uses a second Date, so it can fall a little after the one in the trade number.
		map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		map.put("version", "1.0");
		return map;
	}

	public static String buildOrderParam(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Only values are URL-encoded; keys go out as they are, and '&' is placed between
			// entries only.
			sb.append(e.getKey()).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	/**
	 * 按键名排序后 "k=v&..." 用私钥签名 (rsa2: SHA256withRSA, 否则 SHA1withRSA)
	 */
	public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
		List<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys, new DictionaryCompare());
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Values are signed unencoded, unlike the string buildOrderParam produces.
			sb.append(key).append('=').append(map.get(key));
		}
		try {
			// rsaKey must be a Base64 PKCS#8 private key.
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
			signature.initSign(key);
			signature.update(sb.toString().getBytes("UTF-8"));
			// Base64 can contain '+', '/' and '=', so the NO_WRAP signature is URL-encoded as
			// well.
			return "sign=" + encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		try {
			// UTF-8 is required on every Java platform, so the catch below cannot be reached in
			// practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
