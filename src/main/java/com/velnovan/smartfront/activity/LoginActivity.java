/*
 * A login screen that takes server addresses and branding from the launching intent, loads a
 * captcha image, and hands account, password and captcha to the inherited loginIn. The login
 * button is enabled only while all three fields are non-empty. Fields such as context, sso_url,
 * ser_url, cus_name, cus_logo and loginUtil are not declared here, so they come from
 * BaseLoginActivity; onCreate sets them before initViews reads them. The Handler runs both the
 * version check and captcha reloads on the main thread. Pressing Back twice within 2000 ms
 * finishes the main activity and ends the process.
 */
package com.velnovan.smartfront.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bx_smart.core.R;
import com.velnovan.smartfront.utils.InputMethodRelativeLayout;
import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.base.BaseLoginActivity;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.LoginUtils;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.smartfront.utils.http.Public_Callback;

@SuppressLint("NewApi")
public class LoginActivity extends BaseLoginActivity implements TextWatcher,
		InputMethodRelativeLayout.OnSizeChangedListenner {

	private InputMethodRelativeLayout loginPage;
	private ImageView head_logo, nameCancel_img, code_img;
	private TextView tv_title, tv_recoveryPwd, head_text;
	private EditText et_name, et_pwd, et_code;
	private Button btn_loginIn;
	private long mExitTime;

	/**
	 * Created during field initialisation on the UI thread, so its messages run there. Code 21
	 * runs the version check, creating LoginUtils only on first use, and code 1 reloads the
	 * captcha; any other code is ignored.
	 */
	public Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 21:
				if (loginUtil == null) {
					loginUtil = new LoginUtils();
				}
				loginUtil.versionUpdate(context, ser_url, cus_name, false);
				break;
			case 1:
				codeImg();
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_login);
		// This must be set before initViews, whose listeners and codeImg pass context on.
		context = LoginActivity.this;
		sso_url = getIntent().getStringExtra("sso_url");
		ser_url = getIntent().getStringExtra("ser_url");
		cus_name = getIntent().getStringExtra("cus_name");
		// A value of 0 means no custom logo, and initViews keeps the layout's own image in that
		// case.
		cus_logo = getIntent().getIntExtra("cus_logo", 0);
		initViews();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String arg = extras.getString("arg");
			// CoreConfig.exitLogin runs only when the extra arg equals modify_pass. A missing
			// extras bundle or any other value skips it.
			if ("modify_pass".equals(arg)) {
				CoreConfig.exitLogin(context);
			}
		}
		// Sent as a message, so the version check runs after onCreate has returned and the views
		// are in place.
		hander.sendEmptyMessage(21);
	}

	private void initViews() {
		tv_title = (TextView) findViewById(R.id.id_title_tv);
		tv_title.setText("登录");
		tv_title.setVisibility(View.VISIBLE);
		et_name = (EditText) findViewById(R.id.login_et_name);
		et_pwd = (EditText) findViewById(R.id.login_et_pwd);
		et_code = (EditText) findViewById(R.id.login_et_code);
		nameCancel_img = (ImageView) findViewById(R.id.login_name_cancel);
		btn_loginIn = (Button) findViewById(R.id.login_loginIn);
		tv_recoveryPwd = (TextView) findViewById(R.id.login_recovery_pwd);
		et_name.addTextChangedListener(this);
		et_pwd.addTextChangedListener(this);
		et_code.addTextChangedListener(this);

		nameCancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears account and password but leaves the captcha field as it is.
				et_name.setText("");
				et_pwd.setText("");
			}
		});

		btn_loginIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				String code = et_code.getText().toString().trim();
				// loginCheckTip reports only the first empty field. loginIn runs only if all three
				// trimmed values are non-empty: " a " becomes "a" and passes, while "  " becomes
				// "" and stops here.
				loginCheckTip(name, pwd, code);
				if (!"".equals(name) && !"".equals(pwd) && !"".equals(code)) {
					loginIn(name, pwd, true, sso_url, ser_url, code);
				}
			}
		});

		code_img = (ImageView) findViewById(R.id.code_img);
		// The first captcha is requested as soon as code_img is bound, and each tap on the image
		// requests a new one.
		hander.sendEmptyMessage(1);
		code_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hander.sendEmptyMessage(1);
			}
		});
		loginPage = (InputMethodRelativeLayout) findViewById(R.id.loginpage);
		loginPage.setOnSizeChangedListenner(this);
		head_logo = (ImageView) findViewById(R.id.head_logo);
		head_text = (TextView) findViewById(R.id.head_text);
		if (cus_logo != 0) {
			head_logo.setImageDrawable(getResources().getDrawable(cus_logo));
		}
		// The layout's default header text stays only when cus_name is exactly empty.
		if (!"".equals(cus_name)) {
			head_text.setText(cus_name);
		}
	}

	/**
	 * Asks PublicTask to fetch the captcha from the URL that CoreConfig builds from sso_url. The
	 * callback ignores its arguments and decodes the file at SD_DIR_PATH/code/a.temp. If decoding
	 * yields null, the previous image stays.
	 */
	public void codeImg() {
		PublicTask task = new PublicTask();
		task.getLoginCheckCodeImg(context,
				CoreConfig.getLoginImgCodeUrl(sso_url));
		task.postCall(new Public_Callback() {

			@Override
			public void callback(String arg, String str) {
				String img = CoreConfig.SD_DIR_PATH + "/code/a.temp";
				Bitmap bm = BitmapFactory.decodeFile(img);
				if (bm != null) {
					code_img.setImageBitmap(bm);
				}
			}
		});

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each edit in any of the three fields re-evaluates the button state.
		inputListenChange();
	}

	public void inputListenChange() {
		// 输入框监听改变事件
		String en = et_name.getText().toString();
		String ep = et_pwd.getText().toString();
		String code = et_code.getText().toString();
		// The untrimmed text is tested here, unlike the trimmed values used on click.
		if (Tools.isEmptyStr(en) || Tools.isEmptyStr(ep)
				|| Tools.isEmptyStr(code)) {
			btn_loginIn.setBackgroundDrawable(ContextCompat.getDrawable(
					context, R.drawable.btn_click_selector));
			btn_loginIn.setEnabled(false);
		} else {
			btn_loginIn.setBackgroundDrawable(ContextCompat.getDrawable(
					context, R.drawable.btn_click_selector_full));
			btn_loginIn.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 清除图标只跟随账号输入框
		if (et_name.getText().toString().length() > 0) {
			nameCancel_img.setVisibility(View.VISIBLE);
		} else {
			nameCancel_img.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The else-if chain checks account, then password, then captcha, so at most one toast appears
	 * per click.
	 */
	public void loginCheckTip(String name, String pwd, String code) {
		if ("".equals(name)) {
			Toast.makeText(context, "登录账号不能为空!", Toast.LENGTH_SHORT).show();
		} else if ("".equals(pwd)) {
			Toast.makeText(context, "登录密码不能为空!", Toast.LENGTH_SHORT).show();
		} else if ("".equals(code)) {
			Toast.makeText(context, "验证码不能为空!", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// A repeat count of 0 ignores auto-repeat from a held Back key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// mExitTime starts at 0, so the first press always shows the hint. For example,
			// presses at t=10000 and t=11500 differ by 1500, which is within 2000, so the second
			// press exits.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(context, "再按一次退出校话!", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				// The activity stored in CoreConfig.mainContext is finished before this one, when
				// it is present.
				Context mainCon = CoreConfig.mainContext;
				if (mainCon != null) {
					((Activity) mainCon).finish();
				}
				finish();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
				b = true;
			}
		} else {
			// Keys other than an unrepeated Back press get the default handling.
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public void onSizeChange(boolean shown, int w, int h) {
		// shown is true while the soft keyboard is up; the logo and title are hidden to make room.
		// w and h are not used.
		if (shown) {
			head_logo.setVisibility(View.GONE);
			head_text.setVisibility(View.GONE);
		} else {
			head_logo.setVisibility(View.VISIBLE);
			head_text.setVisibility(View.VISIBLE);
		}
	}

}
