package com.velnovan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.PublicTask;
import com.velnovan.stubs.SchoolServer;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stubs/ school server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected SchoolServer server;

	@Before
	public void startServer() throws Exception {
		server = new SchoolServer();
		Config.SSO_lOGIN_URL = server.url();
		Config.SERVER_URL = server.url();
		CoreConfig.unifideorder_url = server.url() + "/pay/unifiedorder";
		CoreConfig.presCookieStore = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static final String USER = "[{\"uid\":\"7\",\"user_number\":\"2023001\",\"pwd\":\"123456\",\"user_disp\":\"张三\","
			+ "\"user_type\":\"学生\",\"dept_name\":\"信息学院\",\"real_name\":\"张三\"}]";

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A saved login with the auto flag: the app's first request signs in again by itself. */
	protected void savedLogin(String password) {
		server.seed("userService", USER);
		SharePreferenceTools.editStringValue(CoreConfig.login_username, app(), "2023001");
		SharePreferenceTools.editStringValue(CoreConfig.login_password, app(), password);
		SharePreferenceTools.editBooleanValue(CoreConfig.login_auto, app(), true);
	}

	/** Starts a request with its own PublicTask and waits for its answer. */
	protected static String[] answer(Consumer<PublicTask> request) {
		PublicTask task = new PublicTask();
		String[] answer = new String[2];
		task.postCall((arg, str) -> {
			answer[0] = arg;
			answer[1] = str;
		});
		request.accept(task);
		waitFor(() -> answer[0] != null);
		return answer;
	}

	/** Runs the main looper until the condition holds (the app's requests answer on it). */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
