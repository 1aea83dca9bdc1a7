/*
 * Shows the result of a payment described by the JSON in the content extra. It fills in the server
 * name, the current time and the amount, starts a TcpClient to the given host and port on a cached
 * thread pool, and plays a sound. It then queues a success message carrying the amount, time and
 * stored login user for that client. The client sits in a static field that onDestroy closes,
 * together with the MediaPlayer.
 */
package com.velnovan.smartfront.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.base.BaseActivity;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.TcpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMentActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance, and each successful init replaces it.
	 */
	private static TcpClient tcpClient = null;
	public static Context context;
	TextView loadingText, datetime, loading_money;
	Button btnFinish;
	private MediaPlayer mp;
	private MyHandler myHandler;
	/**
	 * Both the client loop and the send task run on worker threads from this pool.
	 */
	ExecutorService exec = Executors.newCachedThreadPool();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_page);
		context = this;
		myHandler = new MyHandler();
		// The content extra must be present; without extras this line throws.
		String content = this.getIntent().getExtras().getString("content");
		init(content);
	}

	private void play() {
		try {
			// MediaPlayer.create returns null on failure; start then throws, and the catch below
			// only logs it.
			mp = MediaPlayer.create(context, R.raw.m_001);
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化组件
	 */
	public void init(String content) {
		initHead(1, 0);
		top_title.setText("支付结果");

		loadingText = (TextView) findViewById(R.id.loading_info);
		datetime = (TextView) findViewById(R.id.datetime);
		loading_money = (TextView) findViewById(R.id.loading_money);

		btnFinish = (Button) findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Tools.ShowProgressDialog(context, "正在支付...");

		// Stays "" if parsing fails, and the message then carries an empty amount.
		String pay_monery = "";
		try {
			JSONObject json = new JSONObject(content);
			String monery = json.getString("monery");
			pay_monery = monery;
			String sername = json.getString("server_name");
			String serip = json.getString("server_ip");
			// A missing key or a non-integer port throws JSONException, which skips the labels,
			// the client and the sound.
			int serport = json.getInt("server_port");
			loadingText.setText(sername);
			datetime.setText(Tools.getNowDate());
			// The fullwidth yuan/yen sign is shown before the amount.
			loading_money.setText("\uffe5" + monery);
			tcpClient = new TcpClient(serip, serport);
			exec.execute(tcpClient);
			play();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Blocks the UI thread for 3000 ms before the send task is queued, giving the client
			// that long to run first.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		final String pmoneryCount = pay_monery;
		exec.execute(new Runnable() {
			public void run() {
				// Built by string concatenation: state SUCCESS, type qrcode, res PAY, then amount,
				// the current time and the stored user number.
				String sendJson = "{\"state\":\"SUCCESS\"," + "\"type\":\""
						+ "qrcode" + "\",\"res\":\"PAY\",\"monery\":\""
						+ pmoneryCount + "\",\"datatime\":\""
						+ Tools.getNowDate() + "\",\"user_number\":\""
						+ SharePreferenceTools.getStringValue(
								CoreConfig.login_username, context) + "\"}";
				// no client when the content was not read
				if (tcpClient != null) {
					tcpClient.send(sendJson);
				}
			}
		});

		// Dismissed once the send is queued, not when it completes.
		Tools.centelProgressdialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tcpClient != null) {
			tcpClient.closeSelf();
		}
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Created in onCreate, so it handles messages on the main thread; only code 1 is handled, and
	 * msg.obj must be non-null.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG)
						.show();
				Log.i("payment", msg.obj.toString());
				break;
			}
		}
	}
}
