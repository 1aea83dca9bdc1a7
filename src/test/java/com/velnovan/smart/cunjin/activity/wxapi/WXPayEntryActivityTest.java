/*
 * Drives the WeChat pay screen against the test server. pay() seeds one WeChat account row, starts
 * the screen with the fee extras and waits until the screen finishes. Each test then reads what
 * the screen left behind: toasts, the server's order, fee and row records, and the shared
 * CoreConfig fields. The first test also feeds three PayResp codes to onResp on the same screen.
 * The error test calls pay() three times and clears the account rows between runs.
 */
package com.velnovan.smart.cunjin.activity.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.utils.db.CoreConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WXPayEntryActivityTest extends ServerTestBase {

	private WXPayEntryActivity pay(String payArg, String count) {
		savedLogin("123456");
		server.merchantKeys.put("m1", "k1");
		// pay_arg holds NAME#value pairs split by semicolons. The merchant key registered just
		// above must match the PAY_KEY pair, or the last case of payMistakesAreTold shows a
		// signature error.
		server.seed("srv_fin_net_pay_account", "[{\"id\":1,\"pay_type\":\"微信\",\"pay_arg\":\"" + payArg + "\"}]");
		Intent intent = new Intent().putExtra("count", count).putExtra("subject", "学费").putExtra("body", "2026学年学费")
				.putExtra("parameter", "{\"student_no\":\"2023001\",\"major_name\":\"软件工程\",\"charge_year\":\"2026\",\"person_name\":\"张三\"}");
		WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		// The screen finishes on success and on every error case below, so after isFinishing its
		// toasts and records are complete.
		waitFor(screen::isFinishing);
		return screen;
	}

	@Test
	public void orderIsSignedSentToldAndHandedToWeChat() {
		WXPayEntryActivity screen = pay("<p>PAY_APPID#wx123;PAY_MCHID#m1;PAY_KEY#k1</p>", "19.99");
		// the signed PayReq goes to the WeChat SDK, which finds no WeChat app here
		assertEquals("启动微信支付失败!", ShadowToast.getTextOfLatestToast());
		assertEquals("NOTPAY", server.orders.get(CoreConfig.outTrade_no));
		assertTrue(CoreConfig.outTrade_no.startsWith("X2023001T"));
		JsonObject told = server.rows("srv_wxpay_service").get(0);
		assertEquals(CoreConfig.outTrade_no, told.get("tx_no").getAsString());
		// yuan to fen rounds to the nearest fen
		assertEquals("1999", server.fees.get(CoreConfig.outTrade_no));
		assertEquals("1999", told.get("charge_amount").getAsString());
		assertTrue(CoreConfig.callPara.elementText("prepay_id").startsWith("wx"));

		// Each code maps to the result string at the same index. All three end with result code
		// 200, so only the wxpay extra tells them apart.
		int[] codes = { PayResp.ErrCode.ERR_OK, PayResp.ErrCode.ERR_USER_CANCEL, PayResp.ErrCode.ERR_COMM };
		String[] results = { "1001", "1003", "1004" };
		for (int i = 0; i < codes.length; i++) {
			PayResp resp = new PayResp();
			resp.errCode = codes[i];
			screen.onResp(resp);
			assertEquals(200, shadowOf(screen).getResultCode());
			assertEquals(results[i], shadowOf(screen).getResultIntent().getStringExtra("wxpay"));
		}
	}

	@Test
	public void payMistakesAreTold() {
		pay("", "12.5");
		assertEquals("没有配置微信支付参数,请稍后再试!", ShadowToast.getTextOfLatestToast());
		// Without this clear, the next pay() would also find the previous run's account row.
		server.rows("srv_fin_net_pay_account").clear();
		pay("PAY_APPID#wx123;PAY_MCHID#m1;PAY_KEY#k1", "");
		assertEquals("缴纳金额不能为空!", ShadowToast.getTextOfLatestToast());
		server.rows("srv_fin_net_pay_account").clear();
		pay("PAY_APPID#wx123;PAY_MCHID#m1;PAY_KEY#wrong", "12.5");
		assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
	}
}
