/*
 * Reads Wi-Fi connection details through one cached WifiManager taken from the application
 * context: BSSID, SSID, RSSI, and the DHCP gateway and netmask as dotted IPv4 text. Missing
 * connection or DHCP info gives a placeholder: "-" for most strings, empty for the gateway, 0 for
 * RSSI.
 */
package com.evsafen.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

	/**
	 * @return bssid, in lower case.
	 * null != bssid
	 */
	public static String getBssid(Context context) {
		WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
		String bssidStr = wifiInfo == null ? "-" : wifiInfo.getBSSID();
		return bssidStr != null ? bssidStr.toLowerCase() : "-";
	}

	public static String getGatewayAddress(Context context) {
		DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
		return dhcpInfo == null ? "" : intToIp(dhcpInfo.gateway);
	}

	/**
	 * @return rssi, 0 when there is no connection info
	 */
	public static int getRssi(Context context) {
		WifiInfo info = getWifiManager(context).getConnectionInfo();
		return info == null ? 0 : info.getRssi();
	}

	public static String getSsid(Context context) {
		WifiInfo info = getWifiManager(context).getConnectionInfo();
		return info == null ? "-" : info.getSSID();
	}

	public static String getNetmask(Context context) {
		DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
		return dhcpInfo == null ? "-" : intToIp(dhcpInfo.netmask);
	}

	private static WifiManager getWifiManager(Context context) {
		if (wifiManager == null) {
			synchronized (WifiUtils.class) {
				if (wifiManager == null) {
					// The application context is used so the cached manager holds no reference to
					// a shorter-lived caller's Context.
					wifiManager = (WifiManager) context.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
				}
			}
		}

		return wifiManager;
	}

	private static WifiManager wifiManager;
	private static ConnectivityManager connectivityManager;

	public static String intToIp(int i) {
		return (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				(i >> 24 & 0xFF);
	}
}
