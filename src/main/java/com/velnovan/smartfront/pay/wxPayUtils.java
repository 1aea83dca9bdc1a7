/*
 * Performs the order side of a WeChat payment: it reads merchant settings from a backend query,
 * posts a signed unified-order XML request, and then registers the transaction with the backend.
 * The three steps share one PublicTask and one Public_Callback field. Each postCall replaces the
 * task's listener, and each outcome ends in call, with type "0" for failure, so recordCall must be
 * set before a method runs. Shared results go to static CoreConfig fields: para after the settings
 * load, and outTrade_no and callPara during ordering.
 */
package com.velnovan.smartfront.pay;

import android.content.Context;
import android.util.Log;

import com.velnovan.smartfront.pay.utils.PayWxUtil;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.ScoketUtils;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;
import com.ta.utdid2.android.utils.StringUtils;

import io.dcloud.common.util.Md5Utils;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class wxPayUtils {

	protected String sso_url = "";
	protected String ser_url = "";
	PublicTask task;
	public Public_Callback call;
	/**
	 * map collects the pairs parsed from the order's parameter JSON. As a field it is still filled
	 * when the order reply callback later reads charge_year.
	 */
	Map<String , String> map=new HashMap<String, String>();
	
	public void recordCall(Public_Callback call){
		this.call=call;
	}
	
	
	/**
	 * 获取微信支付配置参数
	 */
	public void getWxConfigPara(final Context context,String ssourl, String serurl) {
		
		sso_url = ssourl;
		ser_url = serurl;
		if(task==null){
			task=new PublicTask();
		}		

		// Queries one account row whose pay_type equals WeChat, sorted by id descending; the row's
		// pay_arg column carries the merchant settings.
		String json = "{     \"serviceName\": \"srv_fin_net_pay_account_select\",     \"queryMethod\": \"selectOne\",     \"colNames\": [         \"*\"     ],\"order\":[{\"colName\":\"id\",\"orderType\":\"desc\"}], \"order\":[{\"colName\":\"id\",\"orderType\":\"desc\"}], \"condition\":[{\"colName\":\"pay_type\",\"ruleType\":\"eq\",\"value\":\"微信\"}]}";
		final String url = ser_url + "/bxsys/select?scgj=1";

		// 准备请求服务器
		task.postHttps(context,url, json, sso_url,ser_url);
		task.postCall(new Public_Callback() {
			
			@Override
			public void callback(String type, String str) {
				if("0".equals(type)){					
					call.callback(type, str);
				}else{
							JSONObject o = null;
							try {
								o = new JSONObject(str);
				                    JSONArray array = o.getJSONArray("data");
				                    // An empty data array is passed on as success without touching
				                    // CoreConfig.para, so the caller detects missing settings by a
				                    // null para.
				                    if (array != null && array.length() > 0) {
				                    	String para=array.getJSONObject(0).getString("pay_arg");
				                    	if(StringUtils.isEmpty(para)){
				                    		call.callback("0", "没有配置微信支付参数,请稍后再试!");
				                    		return;
				                    	}
				                    	// pay_arg is stripped of HTML and must hold exactly three
				                    	// ';'-separated entries of the form NAME#value, e.g.
				                    	// "PAY_APPID#a;PAY_MCHID#b;PAY_KEY#c". Any other count is
				                    	// rejected.
				                    	String paras[]=Tools.Html2Text(para).split(";");

				                    	if(paras.length==3){
				                    		paraConfig payPara=new paraConfig();

							                for(int i=0;i<paras.length;i++){
							                	// The -1 limit keeps trailing empty fields, so an
							                	// entry ending in '#' still splits into two
							                	// elements.
							                	String s[]=paras[i].split("#", -1);

							    				// Values go to paraConfig's static setters, with
							    				// PAY_KEY stored as the signing key. Names other
							    				// than the three recognised ones are ignored.
							    				if(s[0].equals("PAY_APPID")){
							    					paraConfig.setPAY_APPID(s[1]);
							    				}else{
							    					if (s[0].equals("PAY_MCHID")) {
							    						paraConfig.setPAY_MCHID(s[1]);
							    					}else{
							    						if (s[0].equals("PAY_KEY")) {
								    						paraConfig.setPAY_SIGNKEY(s[1]);
								    					}
							    					}
							    				}
							                }

						                    // The published payPara instance is freshly created;
						                    // the values themselves are reached through
						                    // paraConfig's static getters, which payV2 and the
						                    // order signer use.
						                    CoreConfig.para = payPara;
							             	call.callback(type, str);
							                	
				                    	}else{
				                    		call.callback("0", "微信支付参数配置不正确,请稍后再试!");
				                    		return;
				                    	}
				                    }else{
				                    	call.callback(type, str);
				                    }
				                } catch (JSONException e) {									
									//json解析异常
									Log.i("getAlipayPara", "getAlipayPara>>exception="+e.getMessage());
									// A missing data key or any other JSON error in the reply is
									// reported as a settings error.
									call.callback("0", "微信支付参数配置不正确,请稍后再试!");
								}					
						}
				
			}
		});
	}

	
	
	
	/**
	 * 下单接口
	 */
	public void wxUnfieldOrder(final Context context,String paycount,
			String subject, String body,String parameter,String ssourl,String serurl) {
		
		this.ser_url = serurl;
		this.sso_url = ssourl;
		if(task==null){
			task=new PublicTask();
		}
		
		// An empty amount fails at once through call, without sending any request.
		if (Tools.isEmptyStr(paycount)) {
			call.callback("0", "缴纳金额不能为空!");
		} else {

			String goodsDetail = "";
			String studentNobody="";
			String studentNoOrder="";
			String kshbody="";
			String kshOrder="";
			
			if(!Tools.isEmptyStr(parameter)){
				try {
					// Every top-level key of the parameter JSON is copied into map as a string. A
					// parse error is only logged, and the labels below then use whatever map
					// already holds.
					JSONObject json = new JSONObject(parameter);
		
					Iterator<String> it = json.keys();  
					
					    while (it.hasNext()) {
					        String key = it.next();   
					        Object value = json.get(key);
					        
					        map.put(key, value.toString());
					    }
					
				} catch (JSONException e) {
					Log.i("addAhargeRecord", "参数转JSON异常");
					}
		
				// 封装商品参数
				String dept_name = "";
				if (!Tools.isEmptyStr(map.get("dept_name"))) {
					dept_name = map.get("dept_name") + "-";
				}
				String class_name = "";
				if (!Tools.isEmptyStr(map.get("class_name"))) {
					class_name = map.get("class_name") + "-";
				}
				String studentNo = "";
				// student_no counts only when it is present, non-empty and not the text "null". It
				// then feeds the description, the order-number prefix X and the body.
				if(!"".equals(map.get("student_no"))&&map.get("student_no")!=null&&!"null".equals(map.get("student_no"))){
					studentNo = ",学号:" + map.get("student_no");
					studentNoOrder = "X"+map.get("student_no");
					studentNobody = "学号:" + map.get("student_no");
				}
				if (!Tools.isEmptyStr(map.get("ksh"))) {
					kshOrder= "K"+map.get("ksh");
					kshbody = "考生号:" + map.get("ksh");
				}
				
				// goods_name joins department, major, class, the stored display and login names
				// and the student number. It stays empty when parameter is empty.
				goodsDetail = dept_name + map.get("major_name") + "专业-" + class_name
						+ "["+ SharePreferenceTools.getStringValue(CoreConfig.login_userdisp, context)
						+ "(" + SharePreferenceTools.getStringValue(CoreConfig.login_username, context)
						+ ")" + studentNo
						+ "]通过微信支付,成功支付("+paycount+"元," +
								"给商户：";
				goodsDetail += paraConfig.getPAY_MCHID();
			}		

			// The yuan amount becomes whole fen for total_fee, and rounding absorbs binary error.
			// For example, "0.29" gives 28.999999999999996, which rounds to 29, and "12.5" gives
			// 1250.
			double doubleCount = Double.parseDouble(paycount) * 100;
			final String paycount2 = Math.round(doubleCount) + "";

			String detailJson = "{ \"goods_detail\":[ { "
					+ "\"goods_id\":\"CRH_schooling_001\", "
					+ "\"wxpay_goods_id\":\"1001\","
					+ " \"goods_name\":\"" + goodsDetail
					+ "\", \"quantity\":1, \"price\":"
					+ paycount + ", \"body\":\"" + body + "\" " + "}"
					+ "] }";
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss:SSS");
			String formatStr = formatter.format(new Date());
			// formatStr becomes "T" followed by the 17 digits yyyyMMddHHmmssSSS with separators
			// removed. The default order number is CRHPAY plus that string.
			formatStr = "T"+formatStr.replaceAll("-", "").replace(" ", "").replaceAll(":", "");
			final String nonceStr = PayWxUtil.getRandomStringByLength(32);
			String nonceUrl = ser_url+"/bxsys/anonymous/pay/weixin/notify";
			String hostIp=new ScoketUtils().getHostIP();
			
			String outTrade_no = "CRHPAY"+formatStr;
			if(!"".equals(studentNoOrder)){
				// substring(9) drops the "T" and the eight date digits, leaving HHmmssSSS. For
				// example, student number 123 gives X123T followed by nine time digits.
				formatStr=formatStr.substring(9, formatStr.length());
				formatStr="T"+formatStr;
				outTrade_no=studentNoOrder+formatStr;
			}else{
				if(!"".equals(kshOrder)){
					formatStr=formatStr.substring(9, formatStr.length());
					formatStr="T"+formatStr;
					outTrade_no=kshOrder+formatStr;
				}
			}
			// The body names the fee and, when a student or exam number exists, the person's name
			// with that number. The student number takes precedence over the exam number.
			String xml_body="学杂费";
			if(!"".equals(studentNobody)){
				xml_body+="(姓名:"+map.get("person_name")+","+studentNobody+")";
			}else if(!"".equals(kshbody)){
				xml_body+="(姓名:"+map.get("person_name")+","+kshbody+")";
			}
			final String noticeOutTrade_no=outTrade_no;
			CoreConfig.outTrade_no = outTrade_no;



			// 生成签名
			StringBuffer sb = new StringBuffer();			
			// StringA below repeats these fields in the same ascending name order. The signature
			// is computed over StringA, so a field added to the XML must also be added there, in
			// order.
			sb.append("<xml>");
			sb.append(" <appid>" + paraConfig.getPAY_APPID() + "</appid>");
			sb.append(" <attach>超融合校园微信支付</attach>");
			sb.append(" <body>" + xml_body + "</body>");
			sb.append(" <detail><![CDATA[" + detailJson + "]]></detail>");
			sb.append(" <mch_id>" + paraConfig.getPAY_MCHID() + "</mch_id>");
			sb.append(" <nonce_str>" + nonceStr + "</nonce_str>");
			sb.append(" <notify_url>" + nonceUrl + "</notify_url>");
			sb.append(" <out_trade_no>" + outTrade_no + "</out_trade_no>");
			sb.append(" <spbill_create_ip>" + hostIp + "</spbill_create_ip>");
			sb.append(" <total_fee>" + paycount2 + "</total_fee>");
			sb.append(" <trade_type>APP</trade_type>");

			
			
			
			
			String StringA = "appid=" + paraConfig.getPAY_APPID()
					+ "&attach=超融合校园微信支付" + "&body=" + xml_body + "&detail="
					+ detailJson + "&mch_id=" + paraConfig.getPAY_MCHID()
					+ "&nonce_str=" + nonceStr + "&notify_url=" + nonceUrl
					+ "&out_trade_no=" + outTrade_no + "&spbill_create_ip="
					+ hostIp + "&total_fee=" + paycount2 + "&trade_type=APP";

			// The signature is the uppercase MD5 of StringA plus "&key=" and the signing key. The
			// same sign is later sent to the backend by noticeServer.
			final String sign = Md5Utils.md5(StringA + "&key=" +paraConfig.getPAY_SIGNKEY()).toUpperCase();

			sb.append(" <sign>" + sign + "</sign>");
			sb.append("</xml>");

			task.postHttps(context,CoreConfig.unifideorder_url, sb.toString(), sso_url,
					ser_url);
			task.postCall(new Public_Callback() {
				
				@Override
				public void callback(String type, String str) {
					//下单成功
					if("1".equals(type)){
						 
						Document doc = null;
						try {
							// 禁止DOCTYPE声明，防止外部实体注入
							SAXReader reader = new SAXReader();
							reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							doc = reader.read(new StringReader(str));
						} catch (DocumentException | SAXException e2) {
							e2.printStackTrace();
						}
						Element root = doc.getRootElement();
						String return_code=root.elementText("return_code");
						String return_msg=root.elementText("return_msg");
						// A FAIL return_code reports return_msg. Any other code stores the reply
						// root in CoreConfig.callPara, from which payV2 reads prepay_id and
						// trade_type, and then registers the transaction.
						if("FAIL".equals(return_code)){
							call.callback("0", return_msg);
						}else{
							CoreConfig.callPara=root;
							noticeServer(context,sign,noticeOutTrade_no,paycount2, map.get("charge_year"));
						}
					//下单失败
					}else{
						call.callback("0", "统一下单失败！");
					}
				}
			});			
		}
	}
	//通知服务器
	public void noticeServer(final Context context,String sign,String outTrade_no,String paycount2,String charge_year){
		if(task==null){
			task=new PublicTask();
		}
		// Registers the transaction with the backend service: tx_no is the out_trade_no, sign is
		// the order signature, and charge_amount is in fen, e.g. "1250" for 12.5 yuan.
		String json="{"+ 
		  "   \"interfaceName\": \"add\","+ 
		  "   \"serviceName\": \"srv_wxpay_service\","+
		  "    \"data\": ["+ 
		  "        {"+ 
		  "            \"tx_no\": \""+outTrade_no+"\","+ 
		  "            \"sign\": \""+sign+"\","+ 
		  "          \"charge_year\": \""+charge_year+"\","+ 
		  "            \"charge_amount\": \""+paycount2+"\""+ 
		  "        }"+ 
		  "    ]"+ 
		  "}";
		
		String url=ser_url+"/bxsys/add?serviceName=Srv_wxpay_service";
		
		task.postHttpsSend(context, url, json);
		task.postCall(new Public_Callback() {
			
			@Override
			public void callback(String type, String str) {
				// Success forwards the backend reply unchanged, which postWeixinPay takes as the
				// signal to call payV2 and launch the payment.
				if("1".equals(type)){
					call.callback(type, str);
				}else{
					call.callback("0", "通知服务器失败!");
				}
			}
		});
	}
}
