/*
 * Drives the server side of an Alipay payment through a chain of asynchronous HTTPS posts that
 * share one PublicTask. First it fetches the merchant settings into CoreConfig.para. After payment
 * it stores a raw transaction row and then, in that row's reply, a student actual-charge row. A
 * separate pair of methods walks the matching expected-charge rows one by one. Request bodies are
 * JSON built by string concatenation, with student details taken from the map field. Every step
 * reports through the callback set by recordCall, so it must be set before a reply arrives, and
 * getAlipayPara must run first because it sets the base URLs.
 */
package com.velnovan.smartfront.pay;

import android.content.Context;
import android.util.Log;

import com.velnovan.smartfront.pay.utils.PayResult;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class payRecord {
	/**
	 * Set by getAlipayPara and reused by every later request; both stay empty until it runs.
	 */
	protected String sso_url = "";
	protected String ser_url = "";
	/**
	 * Receives every outcome: the code treats arg "0" as failure with str as a message, and
	 * otherwise passes the server's code and reply through.
	 */
	public Public_Callback call;
	/**
	 * Created by whichever method runs first and then shared; each method registers its reply
	 * handler through postCall right after calling postHttps.
	 */
	PublicTask task;
    /**
     * Student fields keyed by parameter-JSON key, with values stringified; entries are added or
     * overwritten but never cleared, so keys from an earlier payment remain if a later parameter
     * lacks them.
     */
    Map<String, String> map = new HashMap<String, String>();
    public void recordCall(Public_Callback call) {
		this.call = call;
	}
    
    /**
     * 获取支付参数
     * */
   public void getAlipayPara(final Context context,
			String ssourl, String serurl) {
    	// Selects one payment-account row whose pay_type equals the Alipay label, ordered by id
    	// descending, so the row with the highest id is used.
    	sso_url = ssourl;
		ser_url = serurl;
		if (task == null) {
			task = new PublicTask();
		}
		// 定义参数
		String json = "{     \"serviceName\": \"srv_fin_net_pay_account_select\",     \"queryMethod\": \"selectOne\",     \"colNames\": [         \"*\"     ],"+
				"\"order\":[{\"colName\":\"id\",\"orderType\":\"desc\"}], "+
				"\"order\":[{\"colName\":\"id\",\"orderType\":\"desc\"}], "+
				"\"condition\":[{\"colName\":\""+"pay_type"+"\",\"ruleType\":\"eq\",\"value\":\""+"支付宝"+"\"}]}";

		String url = ser_url+ "/bxsys/select?scgj=1";
		task.postHttps(context, url, json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				// A failed request ("0") is forwarded unchanged; any other code means the reply
				// body is parsed.
				if ("0".equals(arg)) {
					call.callback(arg, str);
				} else {
					try {
						JSONObject json = new JSONObject(str);
						JSONArray arr = json.getJSONArray("data");
						// An empty data array is not treated as an error: the callback gets the
						// original code and CoreConfig.para keeps its previous value.
						if (arr!=null&&arr.length()>0) {
							JSONObject obj = arr.getJSONObject(0);
							String para = obj.getString("pay_arg");
							if (StringUtils.isEmpty(para)) {
								call.callback("0", "没有配置支付宝参数,请稍后再试!");
								return;
							}
							// After HTML decoding, pay_arg must split into exactly three ';'
							// parts, e.g. PAY_APPID#a;PAY_PID#b;RSA2_PRIVATE#c sets all three
							// fields, while two or four parts are rejected with a "0" message.
							para = Tools.Html2Text(para);
							String stmp[] = para.split(";");
							if(stmp.length==3){
								paraConfig p =new paraConfig();
								String sarr[] ;
								for(int i=0;i<stmp.length;i++){
									// The -1 limit keeps a trailing empty value, so
									// "RSA2_PRIVATE#" splits into the key and "" rather than one
									// element; parts with an unknown key are skipped.
									sarr = stmp[i].split("#", -1);
									if(sarr[0].equals("PAY_APPID")){
										p.setPAY_APPID(sarr[1]);
									}else if(sarr[0].equals("PAY_PID")){
										p.setPAY_PID(sarr[1]);
									}else if(sarr[0].equals("RSA2_PRIVATE")){
										p.setRSA2_PRIVATE(sarr[1]);
									}
								}
								// Stored globally so payV2 in postPay can read the signing
								// settings from it.
								CoreConfig.para = p;
								call.callback(arg, str);
							}else{
								call.callback("0", "支付宝参数配置不正确,请稍后再试!");
								return;
							}	
						}else{
							call.callback(arg, str);
						}
									
					} catch (JSONException e) {
						Log.i("getAlipayPara", "getAlipayPara>>exception="+e.getMessage());
						call.callback("0", "支付宝参数配置不正确,请稍后再试!");
					}
				}
			}
		});
	}
    /**
     * 添加支付宝支付原始流水记录
     * **/
    public void addAlipayRecord(final Context context,final PayResult result){
	    if (task == null) {
	 			task = new PublicTask();
	 		}
	    // Copies each top-level entry of the parameter JSON into map as a string; if parsing
	    // fails, map keeps its earlier contents and the record is still posted.
	    try {
			JSONObject json = new JSONObject(result.getParameter());
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object value = json.get(key);
				map.put(key, value.toString());
			}
		} catch (JSONException e1) {
			Log.i("addAhargeRecord", "参数转JSON异常");
		}
	    // Stays an empty object when there is no payment response, so the add request carries data
	    // [{}].
	    String bizData = "{}"; 
	    if(result.getPayRes()!=null){
	   	 String bmname ="";
	   	 // Department and class appear only when present, each followed by '-'; e.g. dept A, major
	   	 // M and class B give "A-M专业-B-[...", and a missing major_name prints as "null".
	   	 if(!Tools.isEmptyStr(map.get("dept_name"))){
	   		 bmname = map.get("dept_name")+"-";
	   	 }
	   	 String bjname ="";
	   	 if(!Tools.isEmptyStr(map.get("class_name"))){
	   		 bjname = map.get("class_name")+"-";
	   	 }
	   	String xh= "";
	   	// The student number is added only when it is not null, not empty and not the text "null",
	   	// e.g. ",学号:123".
	   	if(!"".equals(map.get("student_no"))&&map.get("student_no")!=null && !"null".equals(map.get("student_no"))){
	   			xh = ","+ "学号:" + map.get("student_no");
	   	}
	   	 String msg = bmname+map.get("major_name") + "专业-" + bjname + "["+ SharePreferenceTools.getStringValue(CoreConfig.login_userdisp, context)+
						"("+ SharePreferenceTools.getStringValue(CoreConfig.login_username, context) + ")"+xh+"]通过支付宝,成功支付("+result.getSubject()+":["+result.getBody()+"]),共"+result.getPayRes().getTotal_amount()+"元,"+
						"给支付帐户："+result.getPayRes().getSeller_id();
			// The raw-transaction row uses the seller id as payee, the login display name as
			// payer, the trade number as serial number and the payment timestamp as both end and
			// entrustment time; the fee is fixed at 0.
			bizData = "{\"payee_name\":\""+result.getPayRes().getSeller_id()+"\",\"payer_name\":\""+ SharePreferenceTools.getStringValue(CoreConfig.login_userdisp, context)
					+ "\",\"transaction_type\":\"余额宝\", \"serial_number\":\""+result.getPayRes().getTrade_no()
					+"\", \"payer_currency\":\"人民币\",\"transaction_money\":\""+result.getPayRes().getTotal_amount()+"\",\"procedure_money\":\"0\",\"transaction_status\":\"已支付\",\"transaction_end_time\":\""+result.getPayRes().getTimestamp()
					+"\",\"entrustment_time\":\""+result.getPayRes().getTimestamp()+"\",\"remark\":\""+msg+"\"}";
	    }
		String json ="{     \"serviceName\": \"srv_fin_alipay_original_transaction\",     \"interfaceName\": \"add\",     \"queryMethod\": \"commonAdd\",  \"data\":["+bizData+"]}";
		String url = ser_url+ "/bxsys/commonAdd?scgj=1";
		task.postHttps(context, url, json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
   			@Override
   			public void callback(String arg, String str) {
   				// Runs whether the add succeeded or not, so only the actual-charge post's outcome
   				// reaches call.
   				addAhargeRecord(context, result);
   			}
   		});
    }
    /**
     * 添加学生实缴记录
     * **/
    public void addAhargeRecord(final Context context,final PayResult result) {
    	if (task == null) {
 			task = new PublicTask();
 		}
		// Refills map the same way addAlipayRecord does, so the fields are present even when this
		// method is entered directly.
		try {
			JSONObject json = new JSONObject(result.getParameter());
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object value = json.get(key);
				map.put(key, value.toString());
			}
		} catch (JSONException e1) {
			Log.i("addAhargeRecord", "参数转JSON异常");
		}
    	String bizData = "{}"; 
    	 if(result.getPayRes()!=null){
        	String sno="";
        	String sno_s="";
    		// Each optional field yields a JSON member ending in a comma for bizData and a text
    		// piece for the remark; when a field is absent, both stay empty and the JSON keeps its
    		// shape.
    		if(!"".equals(map.get("student_no"))&&map.get("student_no")!=null && !"null".equals(map.get("student_no"))){
	    			sno = "\"student_no\":\"" + map.get("student_no") + "\",";
	    			sno_s=","+ "学号:" + map.get("student_no");
    		}
    		String _class_no ="";
    		if(!Tools.isEmptyStr(map.get("class_no"))){
    			_class_no="\"class_no\":\"" + map.get("class_no") + "\",";
    		}
    		String _class_name ="";
    		String _class_name_s ="";
    		if(!Tools.isEmptyStr(map.get("class_name"))){
    			_class_name="\"class_name\":\""+map.get("class_name")+"\",";
    			_class_name_s = map.get("class_name")+"-";
    		}
    		String _dept_name ="";
    		String _dept_name_s ="";
    		if(!Tools.isEmptyStr(map.get("dept_name"))){
    			_dept_name="\"dept_name\":\""+map.get("dept_name")+"\",";
    			_dept_name_s = map.get("dept_name")+"-";
    		}
    		 String msg = _dept_name_s+map.get("major_name") + "专业-" + _class_name_s + "["+ SharePreferenceTools.getStringValue(CoreConfig.login_userdisp, context)+
					"("+ SharePreferenceTools.getStringValue(CoreConfig.login_username, context) + ")"+sno_s+"]通过支付宝,成功支付("+result.getSubject()+":["+result.getBody()+"]),共"+result.getPayRes().getTotal_amount()+"元,"+
					"给商户："+result.getPayRes().getSeller_id();
    		 // student_id is the stored login user name, original_document_no comes from
    		 // CoreConfig.outTrade_no, enrollment_year repeats grade, charge_amount is the paid
    		 // total and toll_gatherer is always empty.
    		 bizData = "{\"student_id\":\""+SharePreferenceTools.getStringValue(CoreConfig.login_username, context)+"\",\"uid\":\""+SharePreferenceTools.getStringValue(CoreConfig.login_uid, context)+"\",\"grade\":\""+map.get("grade")+"\","+_class_no+_class_name+_dept_name
						                +"\"original_document_no\":\""+CoreConfig.outTrade_no
										+"\",\"person_name\":\""+map.get("person_name")+"\",\"major_id\":\""+map.get("major_id")+"\",\"major_name\":\""+map.get("major_name")+"\","+sno
										+"\"identity_no\":\""+map.get("identity_no")+"\",\"toll_gatherer\":\"\",\"enrollment_year\":\""+map.get("grade")
										+"\", \"pay_type\":\"支付宝支付\", \"charge_year\":\""+map.get("charge_year")+"\",\"charge_amount\":\""+result.getPayRes().getTotal_amount()+"\",\"charge_time\":\""+result.getPayRes().getTimestamp()
					+"\",\"remark\":\""+msg+"\"}";
    	 	}
		String json ="{     \"serviceName\": \"srv_fin_new_actual_charge_amount\",     \"interfaceName\": \"add\",     \"queryMethod\": \"add\",  \"data\":["+bizData+"]}";
		String url = ser_url+ "/bxsys/add?scgj=1";
		task.postHttps(context, url, json, sso_url, ser_url);
		task.postCall(new Public_Callback() {
   			@Override
   			public void callback(String arg, String str) {
   				// Last step of the record chain: the server's code and reply go straight to call.
   				call.callback(arg, str);
   			}
   		});
    }
    
    /**
	 * 获取学生应缴记录
	 * */
    JSONArray arr ;
	/**
	 * Queries expected-charge rows for the login user that match map's grade as enrollment year
	 * and map's charge_year, so map must already be filled by a record method; the rows are kept
	 * in the arr field for the update walk.
	 */
	public void getStudentChargeAmountList(final Context context,final PayResult result) {
		if (task == null) {
			task = new PublicTask();
		}
		String jsonStr = "{\"serviceName\":\"srv_fin_new_should_charge_amount_select\",\"colNames\":[\"*\"],\"queryMethod\":\"select\",\"condition\":["
					+"{\"colName\":\"student_id\",\"ruleType\":\"eq\",\"value\":\""+SharePreferenceTools.getStringValue(CoreConfig.login_username, context)+"\"},"
					+"{\"colName\":\"enrollment_year\",\"ruleType\":\"eq\",\"value\":\""+map.get("grade")+"\"},"
					+"{\"colName\":\"charge_year\",\"ruleType\":\"eq\",\"value\":\""+map.get("charge_year")+"\"}]}";
		String url = ser_url + "/bxsys/select";
		task.postHttps(context, url, jsonStr, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				// Only code "1" is parsed; any other code is forwarded as is.
				if("1".equals(arg)){
					try {
						JSONObject json = new JSONObject(str);
						arr = json.getJSONArray("data");
						if (arr != null && arr.length() > 0) {
							// Starts at uodateIndex, which is 0 on a new instance but is not reset
							// here, so a later call starts from wherever the previous walk ended.
							JSONObject obj = arr.getJSONObject(uodateIndex);
							updateStudentShouldCharge(context,result,obj);
						}else{
							call.callback("0", "未获取到匹配的应缴记录!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						call.callback("0", "更新应缴记录实缴金额异常，请联系相关负责人核实!");
					}
				}else{
					call.callback(arg, str);
				}
			}
		});
	}
	 /**
	  * 更新应缴支付宝了的缴纳金额
	  * */
	int uodateIndex = 0;
	/**
	 * Writes the row's charge_amount into its actual_money, matched by id, then on each reply
	 * advances uodateIndex and recurses on the next arr row; e.g. with three rows, updates run for
	 * indices 0, 1 and 2, and call fires once.
	 */
	public void updateStudentShouldCharge(final Context context,final PayResult result,final JSONObject obj) {
		if (task == null) {
			task = new PublicTask();
		}
		// A row missing either key leaves that value empty, and the update is still sent.
		String charge_amount = "", id = "";
		try {
			charge_amount = obj.getString("charge_amount");
			id = obj.getString("id");
		} catch (JSONException e1) {
		}
		String updateJson = "{\"serviceName\":\"srv_fin_new_should_charge_amount\",\"interfaceName\":\"update\",\"queryMethod\":\"commonUpdate\",\"data\":[{\"student_id\":\""
				+ SharePreferenceTools.getStringValue(CoreConfig.login_username, context)
				+ "\",\"actual_money\":\""
				+ charge_amount
				+ "\"}],\"condition\":[{\"colName\":\"id\",\"ruleType\":\"eq\",\"value\":\"" + id+"\"}]}";

		String url = ser_url + "/bxsys/commonUpdate";
		task.postHttps(context, url, updateJson, sso_url, ser_url);
		task.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				Log.i("updateStudentShouldCharge>>>", str);
				// Relies on arr having been filled by getStudentChargeAmountList.
				if (uodateIndex == (arr.length() - 1)) {
					call.callback(arg, str);
				} else {
					uodateIndex++;
					JSONObject obj;
					try {
						obj = arr.getJSONObject(uodateIndex);
						updateStudentShouldCharge(context, result, obj);
					} catch (JSONException e) {
						// A row that cannot be read ends the walk early and reports the last
						// update's reply.
						call.callback(arg, str);
					}
				}
			}
		});
	}
}
