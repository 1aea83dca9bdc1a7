/*
 * A write-only holder for one Wi-Fi reading: network name, BSSID, signal strength (RSSI) and a
 * sort position.
 */
package com.velnovan.smartfront.utils.db.bean;

public class DeviceInfo {

	private String wifiName;
	private String bssid;
	private int rssi;
	private int sort;

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
