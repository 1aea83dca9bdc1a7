package com.velnovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovan.smart.cunjin.activity.MainActivity;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the DCloud host: starts the app the way it runs here (README: the start command).
 * The school server runs on loopback with one user; the app is pointed at it, MyApplication is
 * created and MainActivity launched under Robolectric; the screen then in front is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		SchoolServer server = new SchoolServer();
		server.seed("userService", "[{\"uid\":\"1\",\"user_number\":\"2023001\",\"pwd\":\"123456\",\"user_disp\":\"张三\","
				+ "\"user_type\":\"学生\",\"dept_name\":\"信息学院\",\"real_name\":\"张三\"}]");
		Config.SSO_lOGIN_URL = server.url();
		Config.SERVER_URL = server.url();
		CoreConfig.unifideorder_url = server.url() + "/pay/unifiedorder";
		Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(front).getNextStartedActivity();
		if (next != null) {
			front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("school server (stubs/): " + server.url() + ", user 2023001 / 123456");
		System.out.println("screen in front: " + front.getClass().getName());
		print(front.getWindow().getDecorView(), "  ");
		server.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + name + ": \"" + text.getText() + "\"" + (text.getHint() != null ? " (" + text.getHint() + ")" : "")
					+ (view.isEnabled() ? "" : " [disabled]"));
		} else if (view instanceof ImageView) {
			System.out.println(indent + name + ": image " + (((ImageView) view).getDrawable() != null ? "shown" : "empty"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
