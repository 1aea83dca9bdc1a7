/*
 * Covers several smaller screens and one service. The main screen opens a web page with its
 * JavaScript bridge on a broadcast, and the step and notice screens render server text into a
 * WebView. The notice service keeps pending notice ids in a comma-list preference and opens them
 * one per second of looper time. A few more screens only need to start. urls() builds the shared
 * extras, and shown() waits for and returns the HTML last given to loadDataWithBaseURL on the
 * sns_web view.
 */
package com.velnovan.smartfront.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.bx_smart.core.R;
import com.velnovan.ServerTestBase;
import com.velnovan.smart.cunjin.activity.MainActivity;
import com.velnovan.smartapp.CallJs.WebJs;
import com.velnovan.smartfront.utils.SharePreferenceTools;
import com.velnovan.smartfront.utils.db.Config;
import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.server.NoticeService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends ServerTestBase {

	private Intent urls() {
		return new Intent().putExtra("ssourl", server.url()).putExtra("serurl", server.url()).putExtra("smartname", "S01");
	}

	private static String shown(Activity screen) {
		// The HTML is loaded after a server answer, so the call is polled for until one has been
		// recorded.
		waitFor(() -> ((ShadowWebView) shadowOf((WebView) screen.findViewById(R.id.sns_web))).getLastLoadDataWithBaseURL() != null);
		return ((ShadowWebView) shadowOf((WebView) screen.findViewById(R.id.sns_web))).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void broadcastOpensTheWebPageWithItsBridge() throws Exception {
		savedLogin("123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.sendBroadcast(new Intent(Config.BROAD_NATIVE_MAIN).putExtra("arg", "other"));
		shadowOf(Looper.getMainLooper()).idle();
		// A broadcast whose arg is not openWebview starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		main.sendBroadcast(new Intent(Config.BROAD_NATIVE_MAIN).putExtra("arg", "openWebview")
				.putExtra("url", server.url() + "/page").putExtra("title", "通知"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewComment.class.getName(), open.getComponent().getClassName());
		assertEquals("通知", open.getStringExtra("title"));
		assertEquals("openWebview", open.getStringExtra("arg"));
		WebViewComment page = Robolectric.buildActivity(WebViewComment.class, open).setup().get();
		// A second of looper time lets the page's posted work run before its loaded URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.sns_web));
		assertEquals(server.url() + "/page", web.getLastLoadedUrl());
		// a page reaches only marked methods (target SDK 17 and up)
		assertTrue(web.getJavascriptInterface("BxSys").getClass().getMethod("QrCode").isAnnotationPresent(JavascriptInterface.class));
		((WebJs) web.getJavascriptInterface("BxSys")).QrCode();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("call QrCode", ShadowToast.getTextOfLatestToast());
		// the bridge's result (message 11) is told and the page refreshed
		page.handler.sendMessage(Message.obtain(page.handler, 11, "{\"status\":\"success\",\"message\":\"已保存\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// Handling message 11 also reloads the page through javascript:fresh().
		assertEquals("javascript:fresh()", web.getLastLoadedUrl());
	}

	@Test
	public void stepInfoShowsTheSchoolOrTheStepDescription() {
		savedLogin("123456");
		server.seed("srv_sys_parameter_config", "[{\"school_number\":\"S01\",\"school_desp\":\"百年老校\"}]");
		server.seed("srv_stu_new_register_step", "[{\"step_serial_no\":\"2\",\"description\":\"缴费\"}]");
		// arg "index" shows school_desp from the parameter row whose school_number matches
		// smartname S01. pid "2" shows the description of step_serial_no 2.
		assertEquals("百年老校", shown(Robolectric.buildActivity(StepInfoActivity.class, urls().putExtra("arg", "index")).setup().get()));
		assertEquals("缴费", shown(Robolectric.buildActivity(StepInfoActivity.class, urls().putExtra("pid", "2")).setup().get()));
		server.stop();
		// With the server stopped, the index request fails and a toast reports it.
		Robolectric.buildActivity(StepInfoActivity.class, urls().putExtra("arg", "index")).setup();
		waitFor(() -> "没有基础地图".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noticeIsShownAndSignedOff() {
		savedLogin("123456");
		server.seed("srv_mynotice_sevice", "[{\"id\":\"5\",\"title\":\"停水\",\"notice_content\":\"明天停水\"}]");
		// Pending ids form a comma list with a trailing comma. Opening notice 5 removes only its
		// own entry, leaving "4,6,".
		SharePreferenceTools.editStringValue(CoreConfig.SP_NOTICE_URL_TEMP, app(), "4,5,6,");
		NoticeInfoActivity notice = Robolectric.buildActivity(NoticeInfoActivity.class, urls().putExtra("nid", "5")).setup().get();
		assertTrue(shown(notice).contains(">明天停水</span>"));
		assertEquals("4,6,", SharePreferenceTools.getStringValue(CoreConfig.SP_NOTICE_URL_TEMP, app()));
		// The title's right control signs the notice off. The server gets a feedback row flagged
		// as signed, and the screen closes after the success toast.
		notice.findViewById(R.id.id_title_right).performClick();
		waitFor(notice::isFinishing);
		assertEquals("签收成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("已签收", server.rows("srv_oa_pubinfo_notice_feedback").get(0).get("feedback_flag").getAsString());

		// Notice 6 is dropped from the list even though the server holds no row for it.
		Robolectric.buildActivity(NoticeInfoActivity.class, urls().putExtra("nid", "6")).setup();
		assertEquals("4,", SharePreferenceTools.getStringValue(CoreConfig.SP_NOTICE_URL_TEMP, app()));
		Robolectric.buildActivity(NoticeInfoActivity.class, urls()).setup();
		assertEquals("参数异常,请在通知列表中进行查看!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticeServiceKeepsAndReopensPendingNotices() {
		// The service takes the id query parameter of the url extra, 8, stores it as a pending
		// entry and opens it as nid after idle time.
		NoticeService service = Robolectric.buildService(NoticeService.class, urls().putExtra("url", "http://x/n?id=8")).create().get();
		service.onStartCommand(urls().putExtra("url", "http://x/n?id=8"), 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("8,", SharePreferenceTools.getStringValue(CoreConfig.SP_NOTICE_URL_TEMP, app()));
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(NoticeInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("8", open.getStringExtra("nid"));
		// A null intent reopens the entry still pending in the preference.
		service.onStartCommand(null, 0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("8", shadowOf(app()).getNextStartedActivity().getStringExtra("nid"));

		// several pending: one opened a second, the main thread is not held up meanwhile
		SharePreferenceTools.editStringValue(CoreConfig.SP_NOTICE_URL_TEMP, app(), "8,9,10,");
		long start = System.currentTimeMillis();
		service.onStartCommand(null, 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - start < 1000);
		// Nothing is opened until looper time moves on. Each further second opens the next id in
		// list order.
		assertNull(shadowOf(app()).getNextStartedActivity());
		for (String nid : new String[] { "8", "9", "10" }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(nid, shadowOf(app()).getNextStartedActivity().getStringExtra("nid"));
		}

		// restarted by Android: a new instance, a null intent, the app's own addresses
		savedLogin("123456");
		server.seed("srv_mynotice_sevice", "[{\"id\":\"8\",\"notice_content\":\"明天停电\"}]");
		// A fresh instance given a null intent still fills ssourl and serurl with the server's
		// address. The notice screen then uses them to load the seeded row.
		Robolectric.buildService(NoticeService.class).create().get().onStartCommand(null, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		open = shadowOf(app()).getNextStartedActivity();
		assertEquals(server.url(), open.getStringExtra("ssourl"));
		assertEquals(server.url(), open.getStringExtra("serurl"));
		assertTrue(shown(Robolectric.buildActivity(NoticeInfoActivity.class, open).setup().get()).contains(">明天停电</span>"));
	}

	@Test
	public void teacherScreenAndDCloudWeChatScreens() {
		// The teacher screen needs no extras. Its title texts are set and the back control
		// finishes it.
		Teacher_CqqdActivity teacher = Robolectric.buildActivity(Teacher_CqqdActivity.class).setup().get();
		assertEquals("查寝签到", ((TextView) teacher.findViewById(R.id.id_title_tv)).getText().toString());
		assertEquals("我的查寝", ((TextView) teacher.findViewById(R.id.id_title_right)).getText().toString());
		teacher.findViewById(R.id.id_title_back).performClick();
		assertTrue(teacher.isFinishing());
		// Both WeChat entry screens under io.dcloud only need to start without throwing, and a
		// fixed marker is logged under the weixinpay tag.
		Robolectric.buildActivity(io.dcloud.HBuilder.Hello.wxapi.WXEntryActivity.class).setup();
		Robolectric.buildActivity(io.dcloud.HBuilder.Hello.wxapi.WXPayEntryActivity.class).setup();
		assertEquals(">>>>>", ShadowLog.getLogsForTag("weixinpay").get(0).msg);
	}
}
