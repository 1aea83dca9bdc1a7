/*
 * Tests the Alipay flow. postPay reads the Alipay account row and hands a signed order to PayTask.
 * payRecord posts payment and charge records after a paid result and fills actual amounts on a
 * student's due rows. OrderInfoUtil2_0 builds and signs the order parameters. The helper and the
 * payRecord tests report through callbacks that fill the shared answer array, and each test waits
 * until its slot is set.
 */
package com.velnovan.smartfront.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.pay.utils.OrderInfoUtil2_0;
import com.velnovan.smartfront.pay.utils.PayResult;
import com.velnovan.smartfront.utils.db.CoreConfig;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PostPayTest extends ServerTestBase {

	private static final String PARAMETER = "{\"dept_name\":\"信息学院\",\"class_name\":\"1班\",\"student_no\":\"2023001\","
			+ "\"major_name\":\"软件工程\",\"grade\":\"2023\",\"charge_year\":\"2026\",\"person_name\":\"张三\"}";
	/**
	 * JUnit makes a new instance for each test, so screen and answer start fresh every time.
	 */
	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * answer[0] receives the callback's status, "0" with the failure messages and "1" with a
	 * recorded payment, and answer[1] receives its message.
	 */
	private final String[] answer = new String[2];

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit RSA pair on each call. Only the private key is handed to the code, and
		// the public half verifies the signature.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private String[] alipay(String payArg) {
		savedLogin("123456");
		server.seed("srv_fin_net_pay_account", "[{\"id\":1,\"pay_type\":\"支付宝\",\"pay_arg\":\"" + payArg + "\"}]");
		postPay pay = new postPay();
		pay.postCall((arg, str) -> {
			answer[0] = arg;
			answer[1] = str;
		});
		pay.postAlipay(screen, "12.5", "学费", "2026学年学费", PARAMETER, server.url(), server.url());
		// postAlipay answers through the callback later, so the helper polls until the status slot
		// is filled.
		waitFor(() -> answer[0] != null);
		return answer;
	}

	@Test
	public void alipayOrderIsSignedAndHandedToPayTask() throws Exception {
		String key = Base64.getEncoder().encodeToString(keys().getPrivate().getEncoded());
		// no Alipay app and no network here: PayTask answers unpaid
		assertArrayEquals(new String[] { "0", "支付失败" }, alipay("<p>PAY_APPID#2021001;PAY_PID#;RSA2_PRIVATE#" + key + "</p>"));
		// paraConfig keeps the parsed pairs, and an empty PAY_PID value stays an empty string.
		assertEquals("2021001", paraConfig.getPAY_APPID());
		assertEquals("", paraConfig.getPAY_PID());
		assertTrue(CoreConfig.outTrade_no.startsWith("ALI"));
	}

	@Test
	public void badAlipayConfigIsTold() {
		// A pay_arg without the RSA2_PRIVATE pair is refused with the configuration message.
		assertArrayEquals(new String[] { "0", "支付宝参数配置不正确,请稍后再试!" }, alipay("PAY_APPID#2021001;PAY_PID#2088001"));
		// the newest row has no pay_arg at all
		server.seed("srv_fin_net_pay_account", "[{\"id\":2,\"pay_type\":\"支付宝\"}]");
		// Resetting the slot makes waitFor wait for the second answer instead of seeing the first.
		answer[0] = null;
		assertArrayEquals(new String[] { "0", "支付宝参数配置不正确,请稍后再试!" }, alipay(""));
	}

	@Test
	public void paidResultAddsPaymentAndChargeRecords() {
		savedLogin("123456");
		Map<String, String> raw = new HashMap<String, String>();
		// Status 9000 with this result JSON gives the trade number, amount and seller. Subject,
		// body and parameter travel in the same map.
		raw.put("resultStatus", "9000");
		raw.put("result", "{\"alipay_trade_app_pay_response\":{\"total_amount\":\"12.50\",\"seller_id\":\"2088001\","
				+ "\"trade_no\":\"T9\",\"timestamp\":\"2026-12-17 10:00:00\"}}");
		raw.put("subject", "学费");
		raw.put("body", "2026学年学费");
		raw.put("parameter", PARAMETER);
		payRecord rec = new payRecord();
		rec.sso_url = rec.ser_url = server.url();
		rec.recordCall((arg, str) -> answer[0] = arg);
		// One paid result yields two rows. One is the original transaction with trade number T9
		// and amount 12.50. The other is the student's actual charge taken from parameter and
		// stamped with uid 7.
		rec.addAlipayRecord(screen, new PayResult(raw));
		waitFor(() -> answer[0] != null);
		assertEquals("1", answer[0]);
		JsonObject payment = server.rows("srv_fin_alipay_original_transaction").get(0);
		assertEquals("T9", payment.get("serial_number").getAsString());
		assertEquals("12.50", payment.get("transaction_money").getAsString());
		JsonObject charge = server.rows("srv_fin_new_actual_charge_amount").get(0);
		assertEquals("2023001", charge.get("student_no").getAsString());
		assertEquals("12.50", charge.get("charge_amount").getAsString());
		assertEquals("7", charge.get("uid").getAsString());
	}

	@Test
	public void dueRowsOfTheStudentGetTheirAmount() {
		savedLogin("123456");
		server.seed("srv_fin_new_should_charge_amount", "[{\"id\":1,\"student_id\":\"2023001\",\"enrollment_year\":\"2023\","
				+ "\"charge_year\":\"2026\",\"charge_amount\":\"5000\"},{\"id\":2,\"student_id\":\"2023001\",\"enrollment_year\":"
				+ "\"2023\",\"charge_year\":\"2026\",\"charge_amount\":\"300\"},{\"id\":3,\"student_id\":\"2023002\","
				+ "\"enrollment_year\":\"2023\",\"charge_year\":\"2026\",\"charge_amount\":\"800\"}]");
		payRecord rec = new payRecord();
		rec.sso_url = rec.ser_url = server.url();
		// grade and charge_year select due rows for the logged-in student. Rows 1 and 2 belong to
		// 2023001 and get actual_money equal to their charge_amount, while row 3 belongs to
		// another student and stays without it.
		rec.map.put("grade", "2023");
		rec.map.put("charge_year", "2026");
		rec.recordCall((arg, str) -> answer[0] = arg);
		rec.getStudentChargeAmountList(screen, null);
		waitFor(() -> answer[0] != null);
		assertEquals("5000", server.rows("srv_fin_new_should_charge_amount").get(0).get("actual_money").getAsString());
		assertEquals("300", server.rows("srv_fin_new_should_charge_amount").get(1).get("actual_money").getAsString());
		assertNull(server.rows("srv_fin_new_should_charge_amount").get(2).get("actual_money"));

		// A new payRecord without grade and charge_year finds no due row and reports the not-found
		// message as the callback's second argument.
		rec = new payRecord();
		rec.sso_url = rec.ser_url = server.url();
		rec.recordCall((arg, str) -> answer[1] = str);
		rec.getStudentChargeAmountList(screen, null);
		waitFor(() -> answer[1] != null);
		assertEquals("未获取到匹配的应缴记录!", answer[1]);
	}

	@Test
	public void orderSignIsOverSortedParamsWithTheChosenAlgorithm() throws Exception {
		KeyPair keys = keys();
		String key = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		// Both modes are checked: RSA2 must verify with SHA256withRSA, and plain RSA with
		// SHA1withRSA.
		for (boolean rsa2 : new boolean[] { true, false }) {
			Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap("2021001", rsa2, "12.5", "学费", "说明");
			assertEquals(rsa2 ? "RSA2" : "RSA", params.get("sign_type"));
			assertTrue(params.get("biz_content").contains("\"out_trade_no\":\"" + CoreConfig.outTrade_no + "\""));
			// getSign returns "sign=" followed by the URL-encoded signature. Dropping those five
			// characters and decoding leaves the Base64 text.
			String sign = URLDecoder.decode(OrderInfoUtil2_0.getSign(params, key, rsa2).substring(5), "UTF-8");
			StringBuilder sorted = new StringBuilder();
			// The signed text is every parameter as name=value, sorted by name, joined by & and
			// not URL-encoded. Rebuilding it lets the public key check the signature.
			for (String name : new java.util.TreeSet<String>(params.keySet())) {
				sorted.append(sorted.length() > 0 ? "&" : "").append(name).append('=').append(params.get(name));
			}
			Signature check = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
			check.initVerify(keys.getPublic());
			check.update(sorted.toString().getBytes(StandardCharsets.UTF_8));
			assertTrue(check.verify(Base64.getDecoder().decode(sign)));
			assertTrue(OrderInfoUtil2_0.buildOrderParam(params).contains("&method=alipay.trade.app.pay&"));
		}
		// A PayResult built from an empty map gives a null getPayRes.
		assertNull(new PayResult(new HashMap<String, String>()).getPayRes());
	}
}
