/*
 * Wraps a string map of payment-result fields. Each getter looks up one fixed key and returns null
 * when that key is absent. getPayRes parses the "result" string as JSON, takes its
 * alipay_trade_app_pay_response object and maps it onto PayRes with Gson.
 */
package com.velnovan.smartfront.pay.utils;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付结果: 支付宝返回的 resultStatus, result 和下单时带上的 subject, body, parameter
 */
public class PayResult {

	/**
	 * The map is held by reference, so later changes to it show through the getters.
	 */
	private final Map<String, String> rawResult;

	public PayResult(Map<String, String> rawResult) {
		this.rawResult = rawResult;
	}

	public String getResultStatus() {
		return rawResult.get("resultStatus");
	}

	public String getResult() {
		return rawResult.get("result");
	}

	public String getSubject() {
		return rawResult.get("subject");
	}

	public String getBody() {
		return rawResult.get("body");
	}

	public String getParameter() {
		return rawResult.get("parameter");
	}

	/**
	 * result 里的 alipay_trade_app_pay_response, 没有时为 null
	 */
	public PayRes getPayRes() {
		try {
			// A missing (null) or non-JSON result lands in the catch below, and the method returns
			// null.
			JSONObject response = new JSONObject(getResult()).optJSONObject("alipay_trade_app_pay_response");
			// Gson matches JSON names to PayRes's snake_case field names, so total_amount fills
			// total_amount.
			return response == null ? null : new Gson().fromJson(response.toString(), PayRes.class);
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Gson sets the private fields by reflection, so parsing needs no setters. mch_id, prepay_id
	 * and trade_type have setters but no getters here.
	 */
	public static class PayRes {
		private String total_amount, seller_id, trade_no, timestamp, mch_id, prepay_id, trade_type;

		public String getTotal_amount() {
			return total_amount;
		}

		public String getSeller_id() {
			return seller_id;
		}

		public String getTrade_no() {
			return trade_no;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public void setTotal_amount(String total_amount) {
			this.total_amount = total_amount;
		}

		public void setMch_id(String mch_id) {
			this.mch_id = mch_id;
		}

		public void setPrepay_id(String prepay_id) {
			this.prepay_id = prepay_id;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		public void setTrade_type(String trade_type) {
			this.trade_type = trade_type;
		}
	}
}
