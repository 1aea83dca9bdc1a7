/*
 * Runs one Alipay payment from start to finish. It asks payRecord for the merchant settings, signs
 * an order from them and calls the Alipay SDK on a worker thread. Back on the handler's thread, it
 * turns the result into stored records and a single outcome on call. postAlipay is the entry
 * point, and payV2 depends on the CoreConfig.para that step sets. The context must be an Activity
 * because the SDK task is built from it. One payRecord instance is shared, and its callback is
 * replaced at each stage.
 */
package com.velnovan.smartfront.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.velnovan.smartfront.pay.utils.OrderInfoUtil2_0;
import com.velnovan.smartfront.pay.utils.PayResult;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.Public_Callback;

import java.util.Map;

public class postPay {

	Context _context;
	protected String sso_url = "";
	protected String ser_url = "";
	payRecord rec = new payRecord();
	public Public_Callback call;

	public void postCall(Public_Callback call) {
		this.call = call;
	}

	public void postAlipay(final Context context,
			final String paycount, final String subject, final String body,
			final String parameter, String ssourl, String serurl) {
		sso_url = ssourl;
		ser_url = serurl;
		_context = context;

		// The reply handler is attached after the request starts; a "0" code ends the flow here,
		// and any other code starts the payment.
		rec.getAlipayPara(context, sso_url, ser_url);
		rec.recordCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				if ("0".equals(arg)) {
					call.callback(arg, str);
				} else {
					payV2(paycount, subject, body, parameter);
				}
			}
		});
	}

	public void payV2(final String paycount,
			final String subject, final String body, final String parameter) {

		paraConfig para = CoreConfig.para;
		// RSA2 signing is chosen when the configured RSA2 key is non-empty; otherwise the RSA key
		// from paraConfig is used.
		boolean rsa2 = (para.getRSA2_PRIVATE().length() > 0);
		Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(
				paraConfig.getPAY_APPID(), rsa2, paycount, subject, body);
		String orderParam = OrderInfoUtil2_0.buildOrderParam(params);

		String privateKey = rsa2 ? paraConfig.getRSA2_PRIVATE() : paraConfig.getRSA_PRIVATE();
		String sign = OrderInfoUtil2_0.getSign(params, privateKey, rsa2);
		final String orderInfo = orderParam + "&" + sign;

		final Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask((Activity) _context);
				// Blocking SDK call, which is why it runs off the calling thread; the extra
				// entries let PayResult carry subject, body and parameter on to the record
				// methods.
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());
				
				result.put("subject", subject);
				result.put("body", body);
				result.put("parameter", parameter);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The Handler is bound to the looper of the thread that created this object, so
				// result handling runs there and not on the worker.
				mHandler.sendMessage(msg);

			}
		};

		// 在子线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private static final int SDK_PAY_FLAG = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Once the payment has succeeded, a failure to save the records still reports
					// code "1", only with a different message.
					rec.addAlipayRecord(_context, payResult);
					rec.recordCall(new Public_Callback() {
						@Override
						public void callback(String arg, String str) {
							if("1".equals(arg)){
								call.callback("1", "支付成功!");
							}else{
								call.callback("1", "支付成功,支付记录保存异常,请及时联系管理核实！");
							}
						}
					});
				} else {
					// Any status other than 9000 reports failure without storing a record.
					Toast.makeText(_context, "支付失败", Toast.LENGTH_SHORT).show();
					call.callback("0", "支付失败");
				}
				break;
			}
			default:
				break;
			}
		};
	};
}
