/*
 * Robolectric tests of MainActivity start-up against the stub server from ServerTestBase. With no
 * saved login, the activity must open LoginActivity and pass the server URLs, logo and name. It
 * must also set CoreConfig.mainContext, log once under "PushManager", and register a
 * BROAD_NATIVE_MAIN receiver that destroy removes. With a saved username and auto flag, no
 * activity is started.
 */
package com.velnovan.smart.cunjin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.activity.LoginActivity;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends ServerTestBase {

	@Test
	public void startWithoutLoginOpensLoginScreen() {
		// setup drives the activity through create, start and resume.
		ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = started.get();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Both extras equal server.url() because the test base points both Config URLs at the stub
		// server.
		assertEquals(server.url(), login.getStringExtra("sso_url"));
		assertEquals(server.url(), login.getStringExtra("ser_url"));
		assertEquals(R.drawable.cus_logo, login.getIntExtra("cus_logo", 0));
		assertEquals("校话", login.getStringExtra("cus_name"));
		assertEquals(main, CoreConfig.mainContext);
		// Exactly one entry must be logged under that tag.
		assertTrue(ShadowLog.getLogsForTag("PushManager").size() == 1);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction(Config.BROAD_NATIVE_MAIN)));
		// Destroying the activity must unregister the receiver, so none with that action remains.
		started.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.intentFilter.hasAction(Config.BROAD_NATIVE_MAIN)));
	}

	@Test
	public void savedLoginWithAutoFlagStaysOnMain() {
		// A username plus a true auto flag is enough for userIsLogin; no password is seeded.
		SharePreferenceTools.editStringValue(CoreConfig.login_username, RuntimeEnvironment.getApplication(), "2023001");
		SharePreferenceTools.editBooleanValue(CoreConfig.login_auto, RuntimeEnvironment.getApplication(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Null means start-up launched no other activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
