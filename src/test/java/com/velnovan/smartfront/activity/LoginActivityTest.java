/*
 * Tests the login screen against the test server. It covers fetching and refreshing the check-code
 * image, a successful login saving the user into preferences, input and server errors, and the
 * start-up version check with its dialogs. It also covers button enabling, hiding the header when
 * the page shrinks, and the double back press. open() starts the screen, waits for the code image
 * and then pauses briefly so the version check answers first. Results are read through toasts,
 * preferences via pref(), CoreConfig fields and Robolectric shadows.
 */
package com.velnovan.smartfront.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bx_smart.core.R;
import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.db.CoreConfig;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class LoginActivityTest extends ServerTestBase {

	/**
	 * cus_logo is a drawable resource id. A null arg is a plain login, while "modify_pass" makes
	 * the screen clear the saved login, as screenManners checks.
	 */
	private LoginActivity open(String arg) {
		Intent intent = new Intent().putExtra("sso_url", server.url()).putExtra("ser_url", server.url())
				.putExtra("cus_name", "测试学院").putExtra("cus_logo", R.drawable.cus_logo).putExtra("arg", arg);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		waitFor(() -> ((ImageView) login.findViewById(R.id.code_img)).getDrawable() != null);
		// the start-up version check shares the login's task: let it answer first, as a user would
		long until = System.currentTimeMillis() + 300;
		// Used as a timed pause of at least 300 ms, measured from the wall clock.
		waitFor(() -> System.currentTimeMillis() > until);
		return login;
	}

	/**
	 * Filling the fields is enough to change the login button's enabled state, as screenManners
	 * shows.
	 */
	private void fill(LoginActivity login, String name, String pwd, String code) {
		((TextView) login.findViewById(R.id.login_et_name)).setText(name);
		((TextView) login.findViewById(R.id.login_et_pwd)).setText(pwd);
		((TextView) login.findViewById(R.id.login_et_code)).setText(code);
	}

	/**
	 * Reads a string preference from the application context.
	 * loginMistakesAreToldAndNothingIsSaved expects an empty string for a uid that was never
	 * saved.
	 */
	private static String pref(String key) {
		return SharePreferenceTools.getStringValue(key, app());
	}

	@Test
	public void checkCodeImageIsFetchedShownAndRefreshed() throws Exception {
		LoginActivity login = open(null);
		// The fetched image is written to this file, so comparing its bytes tells whether a new
		// image arrived.
		File image = new File(CoreConfig.SD_DIR_PATH + "/code/a.temp");
		byte[] first = Files.readAllBytes(image.toPath());
		// Tests type server.lastCode into the code field to pass the check, and watch it change to
		// spot a new fetch.
		String code = server.lastCode;
		// Fetching the image also saves a SESSIONID cookie in preferences and sets the shared
		// cookie store.
		assertTrue(pref(CoreConfig.login_cookie).startsWith("SESSIONID="));
		assertNotNull(CoreConfig.presCookieStore);

		ImageView shown = login.findViewById(R.id.code_img);
		android.graphics.drawable.Drawable before = shown.getDrawable();
		shown.performClick();
		// A click on the image asks for a new one. The wait ends only once both the server's code
		// and the shown drawable have changed.
		waitFor(() -> !code.equals(server.lastCode) && shown.getDrawable() != before);
		byte[] second = Files.readAllBytes(image.toPath());
		assertFalse(java.util.Arrays.equals(first, second));

		// With the server stopped the refresh fails. The file keeps the second image's bytes and
		// the view keeps a drawable, so a failed fetch leaves the last image in place.
		server.stop();
		login.findViewById(R.id.code_img).performClick();
		long until = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > until);
		assertArrayEquals(second, Files.readAllBytes(image.toPath()));
		assertNotNull(((ImageView) login.findViewById(R.id.code_img)).getDrawable());
	}

	@Test
	public void loginSavesTheUserAndCloses() {
		server.seed("userService", USER);
		LoginActivity login = open(null);
		fill(login, "2023001", "123456", server.lastCode);
		login.findViewById(R.id.login_loginIn).performClick();
		waitFor(login::isFinishing);
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
		// A successful login finishes the screen with result code 500. The fields of the seeded
		// USER answer each land in their own preference key, and the typed password is kept too.
		assertEquals(500, shadowOf(login).getResultCode());
		assertEquals("7", pref(CoreConfig.login_uid));
		assertEquals("2023001", pref(CoreConfig.login_username));
		assertEquals("张三", pref(CoreConfig.login_userdisp));
		assertEquals("学生", pref(CoreConfig.login_usertype));
		assertEquals("信息学院", pref(CoreConfig.login_deptname));
		assertEquals("张三", pref(CoreConfig.login_realname));
		assertEquals("123456", pref(CoreConfig.login_password));
		assertTrue(CoreConfig.userIsLogin(app()));
	}

	@Test
	public void loginMistakesAreToldAndNothingIsSaved() {
		server.seed("userService", USER);
		LoginActivity login = open(null);
		View button = login.findViewById(R.id.login_loginIn);
		// Each row holds name, password, code and the expected toast. Empty fields are caught
		// before any request, so the toast is checked right after the click without waiting.
		String[][] cases = { { "", "1", "1", "登录账号不能为空!" }, { "a", "", "1", "登录密码不能为空!" },
				{ "a", "1", "", "验证码不能为空!" } };
		for (String[] c : cases) {
			fill(login, c[0], c[1], c[2]);
			button.performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// Server-side errors arrive asynchronously, so these toasts are waited for. A wrong
		// password is sent with the right code, then the right password with a wrong code.
		fill(login, "2023001", "wrong", server.lastCode);
		button.performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		fill(login, "2023001", "123456", "0000");
		button.performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After both refusals the screen stays open and no uid has been saved.
		assertFalse(login.isFinishing());
		assertEquals("", pref(CoreConfig.login_uid));
	}

	@Test
	public void forcedUpgradeAnswerOpensTheForcedUpdateDialog() {
		server.seed("userService", USER);
		// A newer row with forced_upgrade "1" turns the login answer into the forced-update dialog
		// instead of closing the screen.
		server.seed("srv_app_version_control", "[{\"version_code\":3,\"version_name\":\"3.0\",\"fileurl\":\"app/v3.apk\","
				+ "\"version_support_system\":\"Android版\",\"forced_upgrade\":\"1\"}]");
		LoginActivity login = open(null);
		fill(login, "2023001", "123456", server.lastCode);
		login.findViewById(R.id.login_loginIn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText().contains("强烈建议您更新"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void newerVersionOffersTheDownload() {
		// Two versions are seeded and the one with the higher version_code, 2, is offered. A lone
		// version_code 1 row raises no dialog, as sameVersionShowsNoDialog shows.
		server.seed("srv_app_version_control", "[{\"version_code\":1,\"version_name\":\"1.0\",\"fileurl\":\"app/v1.apk\","
				+ "\"version_support_system\":\"Android版\"},{\"version_code\":2,\"version_name\":\"2.0\","
				+ "\"fileurl\":\"app/v2.apk\",\"version_support_system\":\"Android版\"}]");
		LoginActivity login = open(null);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.getContentText().contains("您有新版本未安装"));
		// Confirming starts an ACTION_VIEW intent whose URL is the server's download path, with
		// scgj=1 and the row's fileurl as filePath.
		dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.url() + "/download?scgj=1&filePath=app/v2.apk", view.getDataString());
	}

	@Test
	public void sameVersionShowsNoDialog() {
		server.seed("srv_app_version_control", "[{\"version_code\":1,\"version_name\":\"1.0\",\"fileurl\":\"app/v1.apk\","
				+ "\"version_support_system\":\"Android版\"}]");
		open(null);
		// open() has already paused for the version answer, so checking at once is enough to see
		// that no dialog came.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void screenManners() {
		// A uid and the auto-login flag are planted so the test can see that "modify_pass" clears
		// both.
		SharePreferenceTools.editStringValue(CoreConfig.login_uid, app(), "7");
		SharePreferenceTools.editBooleanValue(CoreConfig.login_auto, app(), true);
		LoginActivity login = open("modify_pass");
		assertEquals("", pref(CoreConfig.login_uid));
		assertFalse(SharePreferenceTools.getBooleanValue(CoreConfig.login_auto, app()));

		View button = login.findViewById(R.id.login_loginIn);
		// With the code empty the button is disabled, and filling the code enables it.
		fill(login, "a", "b", "");
		assertFalse(button.isEnabled());
		fill(login, "a", "b", "c");
		assertTrue(button.isEnabled());
		// The name cancel control clears both name and password, which disables the button again.
		login.findViewById(R.id.login_name_cancel).performClick();
		assertEquals("", ((TextView) login.findViewById(R.id.login_et_name)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.login_et_pwd)).getText().toString());
		assertFalse(button.isEnabled());

		View page = login.findViewById(R.id.loginpage);
		// The first layout sets a height of 800. Shrinking to 400 hides the header logo and text,
		// and growing back to 800 shows the logo again.
		page.layout(0, 0, 480, 800);
		page.layout(0, 0, 480, 400);
		assertEquals(View.GONE, login.findViewById(R.id.head_logo).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.head_text).getVisibility());
		page.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, login.findViewById(R.id.head_logo).getVisibility());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press returns false, shows the press-again toast and keeps the screen
		// open.
		assertFalse(login.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出校话!", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		SecurityManager none = System.getSecurityManager();
		// System.exit would end the test JVM, so this manager turns checkExit into an exception
		// and allows every other permission. The previous manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The second back press, right after the first, calls System.exit(0), caught here
			// through the exception message.
			login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("the second back exits");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// The screen is finishing even though exit threw, so finish() runs before the exit call.
		assertTrue(login.isFinishing());
	}
}
