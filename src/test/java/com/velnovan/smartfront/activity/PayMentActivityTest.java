/*
 * Tests the payment-done screen. The screen reads a JSON content extra, shows the window name,
 * amount and time, plays a sound, and sends a one-line JSON result over a socket to the server_ip
 * and server_port in that content. A loopback ServerSocket on a free port accepts that connection
 * and reads the line. The second test leaves out the name and address and expects no connection at
 * all.
 */
package com.velnovan.smartfront.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bx_smart.core.R;
import com.velnovan.ServerTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PayMentActivityTest extends ServerTestBase {

	private PayMentActivity open(String content) {
		return Robolectric.buildActivity(PayMentActivity.class, new Intent().putExtra("content", content)).setup().get();
	}

	@Test
	public void paidScreenIsShownAndTheResultSentToTheCashier() throws Exception {
		savedLogin("123456");
		boolean[] played = new boolean[1];
		// Robolectric's MediaPlayer shadow asks this provider about each data source. Setting the
		// flag here records that the screen asked, and the 300 ms MediaInfo lets the player
		// prepare.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			played[0] = true;
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		// Port 0 picks a free port and a backlog of 1 is enough for one connection.
		// try-with-resources closes the socket even when an assertion fails.
		try (ServerSocket cashier = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			PayMentActivity screen = open("{\"monery\":\"12.5\",\"server_name\":\"食堂一号窗口\",\"server_ip\":\"127.0.0.1\","
					+ "\"server_port\":" + cashier.getLocalPort() + "}");
			assertEquals("食堂一号窗口", ((TextView) screen.findViewById(R.id.loading_info)).getText().toString());
			assertEquals("￥12.5", ((TextView) screen.findViewById(R.id.loading_money)).getText().toString());
			assertTrue(((TextView) screen.findViewById(R.id.datetime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertTrue(played[0]);
			// Without the timeout, accept would block the test forever if the screen never
			// connected.
			cashier.setSoTimeout(5000);
			Socket payer = cashier.accept();
			// readLine takes everything up to the first line break or the end of the stream,
			// decoded as UTF-8.
			JSONObject sent = new JSONObject(new BufferedReader(new InputStreamReader(payer.getInputStream(), StandardCharsets.UTF_8)).readLine());
			assertEquals("SUCCESS", sent.getString("state"));
			assertEquals("qrcode", sent.getString("type"));
			assertEquals("PAY", sent.getString("res"));
			assertEquals("12.5", sent.getString("monery"));
			assertEquals("2023001", sent.getString("user_number"));
			assertTrue(sent.has("datatime"));
			payer.close();
		}
	}

	@Test(expected = SocketTimeoutException.class)
	public void badContentSendsNothing() throws Exception {
		try (ServerSocket cashier = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// With only amount and port in the content, the screen shows an empty name and opens
			// no connection. accept then times out after a second, and the expected
			// SocketTimeoutException makes the test pass.
			PayMentActivity screen = open("{\"monery\":\"12.5\",\"server_port\":" + cashier.getLocalPort() + "}");
			assertEquals("", ((TextView) screen.findViewById(R.id.loading_info)).getText().toString());
			cashier.setSoTimeout(1000);
			cashier.accept();
		}
	}
}
