/*
 * Returns its own PayRes, which callers fill through the setters, instead of parsing the raw
 * result.
 */
package com.velnovan.smartfront.pay.utils;

import java.util.Map;

/**
 * 微信支付的订单信息, 由发起支付时填入
 */
public class WxPayRes extends PayResult {

	private final PayRes payRes = new PayRes();

	public WxPayRes(Map<String, String> rawResult) {
		super(rawResult);
	}

	@Override
	public PayRes getPayRes() {
		return payRes;
	}
}
