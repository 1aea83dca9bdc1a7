/*
 * Checks the answers that MapLocationUtils hands to its postCall listener. Each test installs a
 * listener that copies the code and text into the shared answer array, runs getLocation or
 * wifiListJson under Robolectric, and then asserts on that pair. For a location, a failure answer
 * comes first, and the JSON appears only once a fix reaches the listener. A Wi-Fi list is produced
 * only while the active network is Wi-Fi.
 */
package com.velnovan.smartfront.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.velnovan.ServerTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MapLocationUtilsTest extends ServerTestBase {

	/**
	 * Each callback overwrites this array, so assertions see only the latest answer. JUnit builds
	 * a new test instance for each test, so no answer carries over between tests.
	 */
	private final String[] answer = new String[2];

	private MapLocationUtils utils() {
		MapLocationUtils utils = new MapLocationUtils();
		utils.postCall((arg, str) -> {
			answer[0] = arg;
			answer[1] = str;
		});
		return utils;
	}

	@Test
	public void locationIsAnsweredFromTheClientsFix() {
		MapLocationUtils utils = utils();
		utils.getLocation(app());
		waitFor(() -> {
			// Each poll advances the main looper by a second so that posted and delayed
			// main-thread work runs. Polling stops once any answer has arrived.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return answer[0] != null;
		});
		// Before any fix is delivered, the answer is code "0" with the failure text.
		assertArrayEquals(new String[] { "0", "定位失败" }, answer);

		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(30.5);
		fix.setLongitude(120.25);
		fix.setAddress("浙江省杭州市");
		// The listener is called directly. Latitude 30.5 and longitude 120.25 come back as the
		// strings "30.5" and "120.25", and the address comes back as place.
		utils.mAMapLocationListener.onLocationChanged(fix);
		assertArrayEquals(new String[] { "1", "{\"lat\":\"30.5\",\"lon\":\"120.25\",\"place\":\"浙江省杭州市\"}" }, answer);
	}

	@Test
	public void wifiListIsStrongestFirstAndAtMostTen() {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		List<ScanResult> scans = new ArrayList<ScanResult>();
		// Twelve scans, ap0 to ap11, with levels -90 to -79 and BSSID endings 10 to 21, so ap11 is
		// the strongest.
		for (int i = 0; i < 12; i++) {
			ScanResult scan = new ScanResult();
			scan.SSID = "ap" + i;
			scan.BSSID = "00:00:00:00:00:" + (10 + i);
			scan.level = -90 + i;
			scans.add(scan);
		}
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(scans);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		utils().wifiListJson(app());
		assertEquals("1", answer[0]);
		// Splitting on "{" gives a leading "[" piece plus one piece per object, so 11 pieces mean
		// exactly ten entries.
		assertEquals(10, answer[1].split("\\{").length - 1);
		assertEquals(true, answer[1].startsWith("[{\"wifiName\":\"ap11\",\"bssid\":\"00:00:00:00:00:21\",\"rssi\":-79,\"sort\":1}"));
		// The tenth strongest entry is ap2 at -88, so ap0 and ap1 (-90 and -89) are dropped, and
		// sort runs from 1 to 10.
		assertEquals(true, answer[1].endsWith("{\"wifiName\":\"ap2\",\"bssid\":\"00:00:00:00:00:12\",\"rssi\":-88,\"sort\":10}]"));

		// With mobile data active, the answer is still code "1", but with an empty string in place
		// of the list.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		utils().wifiListJson(app());
		assertArrayEquals(new String[] { "1", "" }, answer);
	}
}
