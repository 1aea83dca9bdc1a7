/*
 * Base activity for logins. loginIn can show a progress dialog, reuses one LoginUtils per
 * activity, starts the login and registers a callback. On the callback, success closes the
 * activity, "FORCED_UPGRADE" starts a forced version update, and any other result is shown as a
 * toast.
 */
package com.velnovan.smartfront.utils.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.velnovan.smartfront.utils.Tools;
import com.velnovan.smartfront.utils.http.LoginUtils;
import com.velnovan.smartfront.utils.http.Public_Callback;

public class BaseLoginActivity extends AppCompatActivity {

	/**
	 * loginIn uses this Context for the dialog, the request and the toast, so it must be set
	 * before the call.
	 */
	protected Context context;
	protected String sso_url = "";
	protected String ser_url = "";
	protected String cus_name = "";
	protected int cus_logo;
	protected LoginUtils loginUtil;

	public void loginIn(String name, String pwd, boolean showDialog, final String ssourl, final String serurl,
			String code) {
		if (showDialog) {
			Tools.ShowProgressDialog(context, "登录中...");
		}
		if (loginUtil == null) {
			loginUtil = new LoginUtils();
		}
		loginUtil.userLogin(context, name, pwd, ssourl, serurl, code);
		loginUtil.postCall(new Public_Callback() {
			@Override
			public void callback(String arg, String str) {
				// arg "1" means success, and the activity finishes.
				if ("1".equals(arg)) {
					finish();
				} else if ("FORCED_UPGRADE".equals(str)) {
					Tools.centelProgressdialog();
					loginUtil.versionUpdate(context, serurl, cus_name, true);
				} else {
					Tools.centelProgressdialog();
					// Otherwise str is the error text shown to the user.
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
