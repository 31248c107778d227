package com.ixnezo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiConnect {
	private final WifiManager wifiManager;

	public WifiConnect(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The name of the Wi-Fi network the phone is on. Android gives it in double quotes, which are
	 * removed.
	 */
	public String getSSID() {
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
