/*
 * Drives PublicTask's HTTP calls against the in-process test server and checks each code and text
 * pair, captured through the answer helper. The calls cover a signed-in select that first logs in
 * again and fills the placeholders, an add whose ${UID} and ${USERDISP} come from the saved login,
 * a WeChat unified-order XML post, an upload, a download and a form post. The failing cases, wrong
 * login, unknown uid, missing file and stopped server, all answer code "0".
 */
package com.velnovan.smartfront.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.utils.db.CoreConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PublicTaskTest extends ServerTestBase {

	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * #BYUID-9# must become user 9's user_number, 2023009 in the seed, and ${USERNUMBER} the
	 * signed-in user's number. That leaves only the first seeded note, so owner and writer both
	 * have to be filled for the expected single row.
	 */
	private static final String NOTES = "{\"serviceName\":\"srv_note_select\",\"colNames\":[\"text\"],\"condition\":["
			+ "{\"colName\":\"owner\",\"ruleType\":\"eq\",\"value\":\"#BYUID-9#\"},"
			+ "{\"colName\":\"writer\",\"ruleType\":\"eq\",\"value\":\"${USERNUMBER}\"}]}";

	@Test
	public void signedInRequestLogsInAgainAndFillsTheUser() {
		savedLogin("123456");
		server.seed("srv_user_disp", "[{\"uid\":\"9\",\"user_number\":\"2023009\"}]");
		server.seed("srv_note", "[{\"owner\":\"2023009\",\"writer\":\"2023001\",\"text\":\"见面\"},"
				+ "{\"owner\":\"2023008\",\"writer\":\"2023001\",\"text\":\"别人\"}]");
		String[] answer = answer(t -> t.postHttps(screen, server.url() + "/bxsys/select?scgj=1", NOTES, server.url(), server.url()));
		assertEquals("1", answer[0]);
		// Only the text column comes back, as colNames asks.
		assertEquals("{\"state\":\"SUCCESS\",\"resultCode\":\"SUCCESS\",\"data\":[{\"text\":\"见面\"}]}", answer[1]);

		answer(t -> t.postHttps(screen, server.url() + "/bxsys/add", "{\"serviceName\":\"srv_note\",\"data\":"
				+ "[{\"uid\":\"${UID}\",\"disp\":\"${USERDISP}\"}]}", server.url(), server.url()));
		// The added row is the third in srv_note, after the two seeded rows.
		JsonObject added = server.rows("srv_note").get(2);
		assertEquals("7", added.get("uid").getAsString());
		assertEquals("张三", added.get("disp").getAsString());

		// Empty SSO and server URLs are passed because this is a plain XML post to the
		// unified-order endpoint rather than a bxsys request.
		answer = answer(t -> t.postHttps(screen, CoreConfig.unifideorder_url, "<xml><appid>wx1</appid><mch_id>m1</mch_id>"
				+ "<out_trade_no>T1</out_trade_no><total_fee>100</total_fee></xml>", "", ""));
		assertTrue(answer[1].contains("<return_code>SUCCESS</return_code>"));
		// The order T1 is now recorded as unpaid on the server.
		assertEquals("NOTPAY", server.orders.get("T1"));
	}

	@Test
	public void failedLoginAgainAndUnknownUidAreAnswered() {
		// A wrong saved password makes the repeated login fail, which answers code "0" before any
		// select is sent.
		savedLogin("wrong");
		String[] answer = answer(t -> t.postHttps(screen, server.url() + "/bxsys/select", NOTES, server.url(), server.url()));
		assertEquals("0", answer[0]);
		assertEquals("登录信息验证异常,或服务器请求失败,请稍后再试！", answer[1]);

		savedLogin("123456");
		// The login now succeeds, but no srv_user_disp row exists for uid 9, so #BYUID-9# cannot
		// be filled and the answer names user 9.
		answer = answer(t -> t.postHttps(screen, server.url() + "/bxsys/select", NOTES, server.url(), server.url()));
		assertEquals("0", answer[0]);
		assertEquals("用户9信息查询失败！", answer[1]);
	}

	@Test
	public void filesAndFormsGoToTheServer() throws Exception {
		File file = new File(app().getFilesDir(), "photo.jpg");
		Files.write(file.toPath(), "照片".getBytes(StandardCharsets.UTF_8));
		String[] answer = answer(t -> t.upLoadFileIn(app(), server.url() + "/bxsys/file/upload", "file://" + file.getPath() + "?v=1", "F1"));
		assertEquals("1", answer[0]);
		assertTrue(answer[1].contains("\"file_no\":\"F1\",\"file_name\":\"photo.jpg\""));
		assertArrayEquals(Files.readAllBytes(file.toPath()), server.file("F1"));

		answer = answer(t -> t.downFile(app(), server.url() + "/download?filePath=F1"));
		assertEquals("1", answer[0]);
		// Downloads land in the map/a.temp file, the same path the base-map test reads.
		assertTrue(answer[1].endsWith("/map/a.temp"));
		assertArrayEquals(server.file("F1"), Files.readAllBytes(new File(answer[1]).toPath()));

		server.seed("srv_room", "[{\"room\":\"A101\"},{\"room\":\"B202\"}]");
		Map<String, String> form = new HashMap<String, String>();
		form.put("serviceName", "srv_room_select");
		// The condition travels as a form string, and the server parses it as JSON, so only B202
		// matches.
		form.put("condition", "[{\"colName\":\"room\",\"ruleType\":\"eq\",\"value\":\"B202\"}]");
		answer = answer(t -> t.postHttpsMapSend(app(), server.url() + "/bxsys/anonymous/select", form));
		assertEquals("{\"state\":\"SUCCESS\",\"resultCode\":\"SUCCESS\",\"data\":[{\"room\":\"B202\"}]}", answer[1]);
	}

	@Test
	public void serverErrorsAnswerZero() {
		// A file number the server does not hold gets a 404, which the task answers as "0", "0".
		String[] answer = answer(t -> t.downFile(app(), server.url() + "/download?filePath=none"));
		assertArrayEquals(new String[] { "0", "0" }, answer);
		// Once the server is stopped, the upload, and a form post with a null map, both fail the
		// same way.
		server.stop();
		assertArrayEquals(new String[] { "0", "0" }, answer(t -> t.upLoadFileIn(app(), server.url() + "/up", "/no/file", "")));
		assertArrayEquals(new String[] { "0", "0" }, answer(t -> t.postHttpsMapSend(app(), server.url() + "/bxsys/add", null)));
	}
}
