/*
 * Reports the device's network state for the SDK and downloads files over HTTP. Most queries go
 * through one lazily cached ConnectivityManager. getNetworkType labels the active connection as
 * text, getNetworkTypeCode maps it to the NETWORK_* numbers, and the Wi-Fi getters consult
 * WifiUtils only when that label is WiFi. Address, mask, gateway and DNS lookups walk every
 * network the system knows on API 21 and later, log what they find, and return strings or lists
 * that are empty when nothing matches.
 */
package com.evsafen.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.ShopLogPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	/**
	 * Cached from the first Context passed in, and later Contexts are ignored; volatile lets the
	 * double-checked setup below publish it safely to other threads.
	 */
	private static volatile ConnectivityManager connectivityManager;

	public static void download(String url, final DownloadCallback callback) {
		Request request = new Request.Builder().url(url).build();
		// enqueue returns at once, and both callbacks run later on an OkHttp worker thread, not on
		// the caller's thread.
		OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogManager.logError(TAG, "network failed", e);
				callback.onFailure();
			}

			@Override
			public void onResponse(Call call, Response response) {
				// isSuccessful covers HTTP 200 to 299; any other code, such as 404, is logged and
				// reported as failure. On success the body stream is handed over open, and reading
				// and closing it is left to onSuccess.
				if (response.isSuccessful()) {
					ResponseBody responseBody = response.body();
					callback.onSuccess(responseBody.byteStream());
				} else {
					LogManager.logDebug(TAG, "response status code:" + response.code());
					callback.onFailure();
				}
			}
		});
	}

	/**
	 * Double-checked locking: the unlocked check keeps later calls cheap, and the second check
	 * inside the lock stops two threads from both fetching the service.
	 */
	private static ConnectivityManager getConnectivityManager(Context context) {
		if (connectivityManager == null) {
			synchronized (NetworkUtils.class) {
				if (connectivityManager == null) {
					connectivityManager =
							(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				}
			}
		}

		return connectivityManager;
	}

	public interface DownloadCallback {
		void onSuccess(InputStream inputStream);

		void onFailure();
	}

	/**
	 * Returns empty unless the active network is labelled WiFi, which also applies when a mock
	 * label other than WiFi is set.
	 */
	public static String getWifiSsid(Context context) {
		if (getNetworkType(context).equals("WiFi")) {
			return WifiUtils.getSsid(context);
		}
		return "";
	}

	public static int getWifiRssi(Context context) {
		if (getNetworkType(context).equals("WiFi")) {
			return WifiUtils.getRssi(context);
		}
		return 0;
	}

	/**
	 * Returns empty for a null context, no active network or an unhandled type, and the mock label
	 * when one is set. Otherwise it returns WiFi, ETHERNET, or for mobile a generation label
	 * chosen from the subtype.
	 */
	public static String getNetworkType(Context context) {
		if (context == null) {
			return "";
		}
		// A non-empty mock label overrides the real state, so every caller that compares against
		// WiFi or ETHERNET follows the mock too.
		if (!TextUtils.isEmpty(ShopLogPrinter.mockNet)) {
			return ShopLogPrinter.mockNet;
		}

		ConnectivityManager connectivityManager = getConnectivityManager(context);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (null == activeNetworkInfo) return "";
		if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) return "WiFi";

		if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			int networkType = activeNetworkInfo.getSubtype();
			// Mobile subtypes are grouped into 2G, 3G or 4G labels; an unlisted subtype, say 7,
			// comes back as undispachtype_7.
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_CDMA: { // 电信的2G
				return "2G";
			}
			case TelephonyManager.NETWORK_TYPE_GPRS: { // 移动/联通的2G
				return "2G";
			}
			case TelephonyManager.NETWORK_TYPE_EDGE: { // 移动/联通的2G
				return "2G";
			}
			case TelephonyManager.NETWORK_TYPE_UMTS: {
				return "3G";
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_0: { // 电信3G
				return "3G";
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_A: { // 电信3G
				return "3G";
			}
			case TelephonyManager.NETWORK_TYPE_HSDPA: {
				return "3G";
			}
			case 12:
				return "3G";
			case 10:
				//联通3g
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE: { // 4G
				return "4G";
			}
			default:
				return "undispachtype_" + networkType;
			}

		} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return "ETHERNET";
		}
		return "";
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static String getSubnetMask(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";
		if (getNetworkType(context).equals("ETHERNET")) {
			LogManager.logInfo(TAG, "getSubnetMask: " + getSubnetMasks(context));
			return getSubnetMasks(context);
		} else {
			LogManager.logInfo(TAG, "getSubnetMask: " + WifiUtils.getNetmask(context));
			return WifiUtils.getNetmask(context);
		}
	}

	/**
	 * @return list of gateways. should not be null (might be empty)
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static List<String> getGateways(Context context) {
		List<String> gateways = new ArrayList<>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return gateways;
		}

		Network[] networks = getConnectivityManager(context).getAllNetworks();
		StringBuilder gatewayString = new StringBuilder();
		for (Network network : networks) {
			NetworkInfo netWorkInfo =
					getConnectivityManager(context).getNetworkInfo(network);
			if (netWorkInfo == null) {
				LogDogReporter.logUserAction(TAG, "netWorkInfo == null ");
				continue;
			}

			int type = netWorkInfo.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET) {
				LinkProperties p = getConnectivityManager(context).getLinkProperties(network);
				if (p == null) continue;
				List<RouteInfo> routeInfoList = p.getRoutes();
				for (int i = 0; i < routeInfoList.size(); i++) {
					String myGateway = routeInfoList.get(i).getGateway().toString();

					if (!myGateway.contains("0.0.0.0")) {
						myGateway.startsWith("/");
						myGateway = myGateway.replaceFirst("/", "");
						gatewayString.append(myGateway).append(" ");
						gateways.add(myGateway);
					}

				}
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				// Each Wi-Fi network contributes the DHCP gateway from WifiUtils, and every call
				// queries the WifiManager again.
				gatewayString.append(WifiUtils.getGatewayAddress(context)).append(" ");
				gateways.add(WifiUtils.getGatewayAddress(context));
			}
		}
		LogManager.logInfo(TAG, "gateway=" + gatewayString.toString());
		return gateways;
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static String getSubnetMasks(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";
		Network[] networks = getConnectivityManager(context).getAllNetworks();
		StringBuilder subnetMaskString = new StringBuilder();
		for (Network network : networks) {
			NetworkInfo netWorkInfo =
					getConnectivityManager(context).getNetworkInfo(network);
			if (netWorkInfo == null) {
				LogDogReporter.logUserAction(TAG, "netWorkInfo == null ");
				continue;
			}
			int type = netWorkInfo.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET) {
				LinkProperties prop = getConnectivityManager(context).getLinkProperties(network);
				if (prop == null) continue;
				List<LinkAddress> linkAddresses = prop.getLinkAddresses();
				if (linkAddresses != null) {
					for (int i = 0; i < linkAddresses.size(); i++) {
						int myMask = linkAddresses.get(i).getPrefixLength();
						subnetMaskString.append(myMask).append(" ");
					}
				}
			}
		}
		LogManager.logInfo(TAG, "subnetMask=" + subnetMaskString.toString());
		return subnetMaskString.toString();
	}

	public static String getWifiBssid(Context context) {
		if (getNetworkType(context).equals("WiFi")) {
			return WifiUtils.getBssid(context);
		}
		return "";
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static String getIpAddresses(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";
		Network[] networks = getConnectivityManager(context).getAllNetworks();
		StringBuilder ipInfoString = new StringBuilder();
		for (Network network : networks) {
			NetworkInfo netWorkInfo =
					getConnectivityManager(context).getNetworkInfo(network);
			if (netWorkInfo == null) {
				LogDogReporter.logUserAction(TAG, "netWorkInfo == null ");
				continue;
			}

			int type = netWorkInfo.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET) {
				LinkProperties prop = getConnectivityManager(context).getLinkProperties(network);
				if (null == prop) continue;
				List<LinkAddress> linkAddresses = prop.getLinkAddresses();
				for (int i = 0; i < linkAddresses.size(); i++) {
					ipInfoString.append(linkAddresses.get(i).getAddress().getHostAddress()).append(" ");
				}
			}
		}
		LogManager.logInfo(TAG, "ip=" + ipInfoString.toString());
		return ipInfoString.toString();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static List<String> getDnsServers(Context context) {
		List<String> dnses = new ArrayList<>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return dnses;
		}

		Network[] networks = getConnectivityManager(context).getAllNetworks();
		StringBuilder dnsesMessage = new StringBuilder();
		for (Network network : networks) {
			LinkProperties p = getConnectivityManager(context).getLinkProperties(network);
			if (p != null) {
				List<InetAddress> dnsServerList = p.getDnsServers();
				for (int i = 0; i < dnsServerList.size(); i++) {
					String current = dnsServerList.get(i).getHostAddress();
					dnses.add(current);
					dnsesMessage.append(current).append(" ");
				}
			}
		}
		LogManager.logInfo(TAG, "dnses=" + dnsesMessage.toString());
		return dnses;
	}

	/**
	 * 0: 未联网
	 * 1: WiFi
	 * 2: 2G
	 * 3: 3G
	 * 4: 4G
	 * 5: ETHERNET
	 * 6: other type
	 */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;
	public static final int NETWORK_ETHERNET = 5;
	public static final int NETWORK_OTHER = 6;

	/**
	 * Classifies the active network like getNetworkType but returns a NETWORK_* code. It ignores
	 * the mock label and reads the context stored in UELogHelper.state rather than taking one.
	 */
	public static int getNetworkTypeCode() {
		ConnectivityManager cm = getConnectivityManager(UELogHelper.state.context);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo == null) return NETWORK_NONE;
		if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) return NETWORK_WIFI;

		if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			int networkType = activeNetInfo.getSubtype();
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_CDMA: { // 电信的2G
				return NETWORK_2G;
			}
			case TelephonyManager.NETWORK_TYPE_GPRS: { // 移动/联通的2G
				return NETWORK_2G;
			}
			case TelephonyManager.NETWORK_TYPE_EDGE: { // 移动/联通的2G
				return NETWORK_2G;
			}

			case TelephonyManager.NETWORK_TYPE_UMTS: {
				return NETWORK_3G;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_0: { // 电信3G
				return NETWORK_3G;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_A: { // 电信3G
				return NETWORK_3G;
			}
			case TelephonyManager.NETWORK_TYPE_HSDPA: {
				return NETWORK_3G;
			}
			case 12: {
				return NETWORK_3G;
			}
			case TelephonyManager.NETWORK_TYPE_LTE: { // 4G
				return NETWORK_4G;
			}
			default:
				return NETWORK_OTHER;
			}

		} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return NETWORK_ETHERNET;
		}

		// Types other than Wi-Fi, mobile and Ethernet give NETWORK_OTHER here, where
		// getNetworkType returns empty.
		return NETWORK_OTHER;

	}

	/**
	 * 获取本地 IP 地址
	 *
	 * @param useIPv4 是否用 IPv4
	 * @return IP 地址
	 */
	public static String getLocalIpAddress(boolean useIPv4) {
		// Returns the first non-loopback address of the requested family, in interface order. IPv6
		// text is upper-cased with any %zone suffix dropped, so fe80::1%wlan0 becomes FE80::1. Any
		// exception, or no match, gives empty.
		try {
			for (NetworkInterface netInt : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(netInt.getInetAddresses())) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// Address text containing a colon is treated as IPv6.
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4) return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ignored) {
		} // exceptions are ignored
		return "";
	}

	/**
	 * Each address is followed by a space, so the result ends with a trailing space, and an empty
	 * list gives empty.
	 */
	public static String joinAddresses(List<String> addresses) {
		StringBuilder res = new StringBuilder();
		for (String addr : addresses) {
			res.append(addr).append(" ");
		}
		return res.toString();
	}
}
