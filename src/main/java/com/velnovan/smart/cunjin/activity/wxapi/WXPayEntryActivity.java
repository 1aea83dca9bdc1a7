/*
 * Shows a progress dialog while a WeChat payment runs and reports the outcome to its caller
 * through setResult. Launched with extras, it hands the count, subject, body and parameter to
 * postWeixinPay and closes when that callback reports "0". Launched without extras, it only
 * creates the WeChat API handle from the app id in CoreConfig.para. The payment result arrives
 * through onNewIntent, which rebuilds the handle and lets the SDK route the intent to onResp.
 */
package com.velnovan.smart.cunjin.activity.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovan.smart.cunjin.activity.R;
import com.velnovan.smartfront.pay.paraConfig;
import com.velnovan.smartfront.pay.postWeixinPay;
import com.velnovan.smartfront.pay.wxPayUtils;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.Public_Callback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.PandoraEntryActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";
    
    ImageView back;
    TextView title;
    Context context;
    
    /**
     * One postWeixinPay instance; initPayCondition starts the request on it and then attaches the
     * callback to it.
     */
    postWeixinPay pay = new postWeixinPay();
    wxPayUtils  rec= new wxPayUtils();
    
	public void postCall(Public_Callback call) {
		this.call = call;
	}

	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    public Public_Callback call;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_pay_entry);    
        context = this;
        init();
		
        // Runs after init, so the title views exist; the dialog shown here stays up until onResp
        // or the callback dismisses it.
        initPayCondition();

       
    }

    
    @SuppressWarnings("static-access")
    public void initPayCondition(){
    	
    	Tools.ShowProgressDialog(context, "支付中...");
    	Bundle bd = getIntent().getExtras();
    	
    	// No extras means no order data, so only the API handle is prepared for a later result
    	// intent.
    	if(bd==null)
    	{
    		paraConfig para = CoreConfig.para;
    	 	api = WXAPIFactory.createWXAPI(this, para.getPAY_APPID()); 
    	}
    	else{
			pay  .postAlipay( 
				context, 
				bd.getString("count"), 
				bd.getString("subject"), 
				bd.getString("body"), 
				bd.getString("parameter"), 
				Config.getSSO_lOGIN_URL(), 
				Config.SERVER_URL
			);
			
			pay.postCall(new Public_Callback() {
				
				@Override
				public void callback(String arg, String str) {
					if("0".equals(arg)){

					// Only arg "0" dismisses the dialog, shows str and closes; any other arg
					// leaves the dialog showing.
					Tools.centelProgressdialog();
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
					finish();
			
					}
				}
			});
    	}

    }
    
    public void init(){
    	
		title = (TextView) findViewById(R.id.id_title_tv);
		title.setText("微信支付");

		back = (ImageView) findViewById(R.id.id_title_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    @SuppressWarnings("static-access")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; api is recreated because the extras
        // branch of onCreate never set it.
        setIntent(intent);
        paraConfig para = CoreConfig.para;
	 	api = WXAPIFactory.createWXAPI(this, para.getPAY_APPID());
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
        Log.d(TAG,"onPayFinish, errCode = ");
	}

	@Override
	public void onResp(BaseResp resp) {
        Log.d(TAG,"onPayFinish, errCode = " + resp.errCode);
		// Every branch dismisses the dialog, toasts and finishes with result code 200; only the
		// "wxpay" extra differs: 1001 on success, 1003 when the user cancels, 1004 for any other
		// code.
		switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:{
            
        	Tools.centelProgressdialog();
			Toast.makeText(context, "支付成功！", Toast.LENGTH_SHORT).show();
        	Intent intent = new Intent(context,  PandoraEntryActivity.class);
    		intent.putExtra("wxpay", "1001");
    		setResult(200, intent);
    		finish();
			
        }
            break;
 
        case BaseResp.ErrCode.ERR_USER_CANCEL:{
        	
        	Tools.centelProgressdialog();
        
			Toast.makeText(this, "您取消支付！", Toast.LENGTH_SHORT).show();
        	Intent intent = new Intent(context,  PandoraEntryActivity.class);
    		intent.putExtra("wxpay", "1003");
    		setResult(200, intent);
    		finish();
        }
            break;
          
        default:{
        
        	Tools.centelProgressdialog();
			Toast.makeText(this, "启动支付失败-可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等！", Toast.LENGTH_SHORT).show();
        	Intent intent = new Intent(context,  PandoraEntryActivity.class);
    		intent.putExtra("wxpay", "1004");
    		setResult(200, intent);
    		finish();
        }
            break;
		}
	} 
}
