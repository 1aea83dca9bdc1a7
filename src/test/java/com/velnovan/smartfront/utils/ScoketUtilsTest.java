/*
 * Runs a face-to-face payment between two ScoketUtils objects in one process. The payee starts a
 * server and answers JSON holding its IPv4 address, port 1125, the amount and the uid from the
 * saved login. The payer then connects over loopback. Each side resends its message until the
 * other side's listener reports code "9".
 */
package com.velnovan.smartfront.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velnovan.ServerTestBase;
import com.velnovan.smartfront.utils.db.CoreConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;

public class ScoketUtilsTest extends ServerTestBase {

	@Test
	public void faceToFacePayBetweenTwoEnds() throws Exception {
		// The payee's "u" field in its first answer is this saved uid, "7".
		SharePreferenceTools.editStringValue(CoreConfig.login_uid, app(), "7");
		CoreConfig.mainContext = app();
		String[] payee = new String[2], payer = new String[2];
		ScoketUtils payeeSide = new ScoketUtils(), payerSide = new ScoketUtils();
		payeeSide.postCall((arg, str) -> {
			payee[0] = arg;
			payee[1] = str;
		});
		payerSide.postCall((arg, str) -> {
			payer[0] = arg;
			payer[1] = str;
		});
		payeeSide.startScoketServer(app(), "12.5");
		// the first IPv4 address besides loopback
		String ip = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
				.flatMap(n -> Collections.list(n.getInetAddresses()).stream())
				.filter(a -> a instanceof Inet4Address && !"127.0.0.1".equals(a.getHostAddress()))
				.map(InetAddress::getHostAddress).findFirst().orElse(null);
		// When no non-loopback IPv4 interface exists, the payee answers code "3" instead of the
		// connection JSON. The exchange below still works over 127.0.0.1.
		if (ip == null) {
			assertArrayEquals(new String[] { "3", "未获取到IP！" }, payee);
		} else {
			assertArrayEquals(new String[] { "1", "{\"sip\":\"" + ip + "\",\"spo\":\"1125\",\"mony\":\"12.5\",\"u\":\"7\",\"a\":\"p1\"}" }, payee);
		}
		payerSide.startClient(app(), "127.0.0.1", "1125");
		waitFor(() -> {
			// The message is resent on every poll until the payee reports "9", so a send made
			// before the connection is up does not fail the test.
			payerSide.sendMstToServer(app());
			return "9".equals(payee[0]);
		});
		assertEquals("收款成功!", payee[1]);
		// Cleared so that the next wait only ends on an answer that follows sendMstToClient.
		payer[0] = null;
		waitFor(() -> {
			payeeSide.sendMstToClient();
			return "9".equals(payer[0]);
		});
		assertEquals("收款成功!", payer[1]);
	}
}
