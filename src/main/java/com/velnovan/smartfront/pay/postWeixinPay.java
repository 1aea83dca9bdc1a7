/*
 * Drives an in-app WeChat payment: it loads the merchant settings through wxPayUtils and places a
 * unified order. Once the backend has been notified, it signs a PayReq and hands it to the WeChat
 * app with IWXAPI.sendReq. Results reach the caller through the Public_Callback stored by
 * postCall, with type "0" meaning failure, so postCall must be invoked before postAlipay. Order
 * data is shared through static CoreConfig fields: para holds the loaded settings and callPara the
 * parsed unified-order reply that payV2 reads. A Handler also turns a status-9000 result map into
 * a saved payment record.
 */
package com.velnovan.smartfront.pay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velnovan.smartfront.pay.utils.PayResult;
import com.velnovan.smartfront.pay.utils.WxPayRes;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.Public_Callback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.util.Md5Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*微信付款 实现类
 * */
public class postWeixinPay {
	Context _context;
	paraConfig payPara;
	protected String sso_url = "";
	protected String ser_url = "";
	
	IWXAPI msgApi;
	/**
	 * rec saves payment records from the handler's success branch.
	 */
	payRecord rec=new payRecord();
	/**
	 * wxUtil holds a single callback slot, so each recordCall replaces the listener for whichever
	 * wxUtil request runs next.
	 */
	wxPayUtils wxUtil=new wxPayUtils();
	public void postCall(Public_Callback call) {
		this.call = call;
	}

	public Public_Callback call;

	/**
	 * Chains three steps: load settings, then place the unified order, then call payV2. The inner
	 * listener fires only after wxUnfieldOrder's noticeServer step reports success, so payV2 runs
	 * with CoreConfig.callPara already set.
	 */
	public void postAlipay(final Context context,
			final String paycount, final String subject,
			final String body, final String parameter,
			String ssourl, String serurl) {
		sso_url = ssourl;
		ser_url = serurl;
		_context = context;
		wxUtil.getWxConfigPara(context,sso_url, ser_url);
		wxUtil.recordCall(new Public_Callback() {			
			@Override
			public void callback(String type, String str) {
				//获取失败
				if("0".equals(type)){
					call.callback(type, str);
				}else{
					// CoreConfig.para stays null when the settings query returned no rows, which
					// is why the null check below reports missing settings instead of placing an
					// order.
					payPara=CoreConfig.para;
					if(payPara!=null){
						//实例化微信接口
						msgApi = WXAPIFactory.createWXAPI(context, null);
						//注册应用的AppID
						msgApi.registerApp(paraConfig.getPAY_APPID());

				        wxUtil.wxUnfieldOrder(context, paycount, subject, body, parameter, sso_url, ser_url);
						wxUtil.recordCall(new Public_Callback() {					
							@Override
							public void callback(String type, String str) {
								//下单失败
								if("0".equals(type)){
									call.callback("0", str);
								}else{
									payV2(paycount, subject, body, parameter);
								}
							}
						});					
					}else{
						call.callback("0", "暂无微信支付配置参数!");
					}
				}
			}
		});
	}

	
	/**
	 * Builds the client-side payment request from the prepay_id of the stored unified-order reply.
	 * The timestamp is whole seconds, so 12345678 ms becomes "12345".
	 */
	public void payV2(final String paycount, final String subject,final String body, final String parameter) {
		
		// 给服务器的参数
		String nonceStr = Tools.genNonceStr();//随机字符串
		long timgTemp = System.currentTimeMillis() / 1000;
		
		String preparyId= CoreConfig.callPara.elementText("prepay_id");
		
		PayReq req = new PayReq();	
		req.appId = paraConfig.getPAY_APPID();
		req.nonceStr = nonceStr;
		req.packageValue = "Sign=WXPay";
		req.partnerId = paraConfig.getPAY_MCHID();
		req.prepayId = preparyId;
		req.timeStamp = timgTemp + "";

		// The pairs are added in ascending name order, and genAppSign does not sort them, so the
		// signed string follows this insertion order exactly.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = genAppSign(signParams);
		//将订单存储在上下文里
		Map<String , String> map=new HashMap<String, String>();
		map.put("subject", subject);
		map.put("body", body);
		map.put("parameter", parameter);
		// The order details are published in the static CoreConfig.payRes, outside this object,
		// together with amount, merchant id, prepay id, timestamp and trade type.
		WxPayRes payRes=new WxPayRes(map);
		
		payRes.getPayRes().setTotal_amount(paycount);
		payRes.getPayRes().setMch_id(req.partnerId);
		payRes.getPayRes().setPrepay_id(req.prepayId);
		payRes.getPayRes().setTimestamp(req.timeStamp);
		payRes.getPayRes().setTrade_type(CoreConfig.callPara.elementText("trade_type"));
		CoreConfig.payRes=payRes;
		// 将该app注册到微信
		msgApi.registerApp(paraConfig.getPAY_APPID());
		//发起支付请求
		boolean isStart=msgApi.sendReq(req);
		Log.i("start",isStart+"");
		// A false return means the WeChat app was not launched: the progress dialog is closed and
		// failure is reported. A true return reports nothing here.
		if(!isStart){
			Tools.centelProgressdialog();
			call.callback("0", "启动微信支付失败!");
		}
	}

	/**
	 * Joins name=value pairs with '&', appends key=<sign key> and returns the uppercase MD5 hex.
	 * For example, pairs a=1 and b=2 give "a=1&b=2&key=K" before hashing.
	 */
	private String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(paraConfig.getPAY_SIGNKEY());

		String appSign = Md5Utils.md5(sb.toString().getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}
	
	public void onResp(BaseResp resp) {
	     // 微信支付结果
	     if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
         new AlertDialog.Builder(_context)
         		.setTitle("提示信息");
         }
	     
	}
	
	/**
     * 处理支付结果消息
     */

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
		public void handleMessage(Message msg) {
            // Only what == 1 is handled, and msg.obj must then be a Map<String,String> of result
            // fields for PayResult to wrap.
            switch (msg.what) {
                case 1:
                    @SuppressWarnings("unchecked")
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    final String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                    	//添加支付记录
                    	rec.addAlipayRecord(_context, payResult);                	
                    		// Both outcomes of the record save report type "1", because the
                    		// payment itself succeeded; only the message differs.
                    		rec.recordCall(new Public_Callback() {								
								@Override
								public void callback(String type, String str) {
		                    		if("1".equals(type)){	
		                    			call.callback("1", "支付成功!");
		                    		}else{
		                    			//添加记录请求失败
		                    			call.callback("1", "支付成功,支付记录保存异常,请及时联系管理核实！");
		                    		}						
								}
		                    });
                    
                    } else {
                        // 其他值判断为支付失败
                    	Toast.makeText(_context, "支付失败", Toast.LENGTH_SHORT).show();
                        // Any status other than 9000 shows a short toast and reports type "0" to
                        // the caller.
                        call.callback("0", "支付失败");							
                    }
                    break;	                
				default:
					break;
            }
        };
    };

	
}
