/*
 * Gathers the device's network facts: the active connection's kind as a label or an int code, DNS
 * servers, Ethernet addresses, prefix lengths and gateways, Wi-Fi details through WifiUtils, and
 * local interface addresses; it also starts simple HTTP downloads. Every ConnectivityManager query
 * goes through one lazily cached manager, taken from the first Context passed in. The Wi-Fi
 * getters and the Ethernet check depend on getNetworkType, so its mock label in
 * ShopLogPrinter.mockNet steers them too. Downloads run on the shared client from
 * OkHttpClientProvider and report back through DownloadCallback on OkHttp's dispatcher threads.
 */
package com.evsafen.sdk.utils;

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

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.errors.support.WifiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Int codes returned by getNetworkTypeCode, the numeric side of the string labels that
     * getNetworkType returns.
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_4G = 4;
    public static final int NETWORK_TYPE_5G = 5;
    public static final int NETWORK_TYPE_ETHERNET = 5;
    public static final int NETWORK_TYPE_OTHER = 6;

    /**
     * Queues the request on the shared client and returns at once, so the result reaches callback
     * later on an OkHttp dispatcher thread, not on the caller's thread. A malformed url makes
     * Request.Builder throw on the calling thread before anything is queued.
     */
    public static void download(String url, DownloadCallback callback) {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection, DNS, timeout and cancellation errors land here; the exception is
                // only logged, and the callback gets no detail.
                LogManager.logDebug(TAG, "network failed", e);
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // isSuccessful covers status 200 to 299; any other code, such as 404, is logged
                // and reported as a plain failure.
                if (response.isSuccessful()) {
                    // The response is not closed here, so whoever receives the stream owns it and
                    // must read and close it to free the connection.
                    callback.onSuccess(response.body().byteStream());
                } else {
                    LogManager.logDebug(TAG, "response status code:" + response.code());
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Result handler for download; both methods run on an OkHttp worker thread, so UI work must be
     * posted elsewhere.
     */
    public interface DownloadCallback {
        void onSuccess(InputStream stream);

        void onFailure();
    }

    /**
     * Volatile, so the unlocked read in getConnectivityManager sees a fully published reference.
     */
    private static volatile ConnectivityManager connectivityManager;

    /**
     * Double-checked lazy lookup of the system service. Only the first caller's context is used,
     * later contexts are ignored, and a null context on that first call would throw.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            synchronized (NetworkUtils.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return connectivityManager;
    }

    /**
     * Labels the active connection "WiFi", "2G" to "5G", "ETHERNET" or "undispachtype_" plus the
     * subtype. It returns "" for a null context, for no active network, and for any other
     * connection type. The Wi-Fi getters and isEthernet compare against these exact strings.
     */
    public static String getNetworkType(Context context) {
        if (context == null) {
            return "";
        }
        // A non-empty mockNet overrides the real state, so the getters below that test for "WiFi"
        // or "ETHERNET" follow the mock as well.
        if (!TextUtils.isEmpty(ShopLogPrinter.mockNet)) {
            return ShopLogPrinter.mockNet;
        }
        NetworkInfo activeNetInfo = getConnectivityManager(context).getActiveNetworkInfo();

        if (activeNetInfo == null) {
            return "";
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int nType = activeNetInfo.getSubtype();
            if (nType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return "2G";
            } else if (nType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || nType == TelephonyManager.NETWORK_TYPE_HSPA) {
                return "3G";
            } else if (nType == TelephonyManager.NETWORK_TYPE_LTE) {
                return "4G";
            } else if (nType == TelephonyManager.NETWORK_TYPE_NR) {
                return "5G";
            } else {
                // Mobile subtypes without a branch above, such as NETWORK_TYPE_HSPAP, end here and
                // carry their raw TelephonyManager int in the label.
                return "undispachtype_" + nType;
            }
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "ETHERNET";
        }
        return "";

    }


    /**
     * Lists DNS servers from every network the manager knows, not only the active one. A device on
     * Wi-Fi and mobile data at once reports both sets, and duplicates are kept.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getDnsServers(Context context) {
        List<String> dnses = new ArrayList<>();
        // The annotation only informs lint. This runtime check stops older releases from reaching
        // getAllNetworks, which they lack, and gives them an empty list instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return dnses;
        }
        try {

            Network[] networks = getConnectivityManager(context).getAllNetworks();
            StringBuilder sb = new StringBuilder();
            for (Network network : networks) {
                LinkProperties prop = getConnectivityManager(context).getLinkProperties(network);
                if (prop != null) {
                    List<InetAddress> dns = prop.getDnsServers();
                    for (int i = 0; i < dns.size(); i++) {
                        String address = dns.get(i).getHostAddress();
                        dnses.add(address);
                        sb.append(address).append(" ");
                    }
                }
            }
            LogManager.logDebug(TAG, "dnses=" + sb.toString());
        } catch (Exception e) {
            // Any failure ends the scan but keeps the addresses already added, so callers can get
            // a partial list.
            LogManager.logDebug("com.error.dns", ThrowableFormatter.formatThrowable(e));
        }
        return dnses;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getIpAddresses(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        Network[] networks = getConnectivityManager(context).getAllNetworks();
        StringBuilder sb = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (null == networkInfo) {
                LogManager.logDebug(TAG, "netWorkInfo == null ");
                continue;
            }
            int flag = networkInfo.getType();
            if (flag == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties prop = getConnectivityManager(context).getLinkProperties(network);
                if (prop != null) {
                    List<LinkAddress> linkAddresses = prop.getLinkAddresses();
                    for (int i = 0; i < linkAddresses.size(); i++) {
                        String address = linkAddresses.get(i).getAddress().getHostAddress();
                        sb.append(address).append(" ");
                    }
                }
            }
        }
        LogManager.logDebug(TAG, "ip=" + sb.toString());
        return sb.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        Network[] networks = getConnectivityManager(context).getAllNetworks();
        StringBuilder sb = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = getConnectivityManager(context).getNetworkInfo(network);
            } catch (NullPointerException e) {
                // A NullPointerException from getNetworkInfo is printed and treated like missing
                // info, so only that network is skipped and the loop goes on.
                e.printStackTrace();
            }

            if (null == networkInfo) {
                LogManager.logDebug(TAG, "netWorkInfo == null ");
                continue;
            }
            int flag = networkInfo.getType();
            if (flag == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties prop = getConnectivityManager(context).getLinkProperties(network);
                if (prop == null) {
                    continue;
                }
                List<LinkAddress> linkAddresses = prop.getLinkAddresses();
                if (linkAddresses == null) {
                    continue;
                }
                for (int i = 0; i < linkAddresses.size(); i++) {
                    String subnetMask = linkAddresses.get(i).getPrefixLength() + "";
                    sb.append(subnetMask).append(" ");
                }
            }

        }
        LogManager.logDebug(TAG, "subnetMask=" + sb.toString());
        return sb.toString();
    }

    /**
     * Collects IPv4 gateways, from the routes of Ethernet networks and from WifiUtils for Wi-Fi
     * networks; other network kinds add nothing. The log string and the list are built side by
     * side, and any failure returns what was gathered so far.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getGateways(Context context) {
        List<String> gateways = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return gateways;
        }
        try {
            Network[] networks = getConnectivityManager(context).getAllNetworks();

            StringBuilder sb = new StringBuilder();
            for (Network network : networks) {
                NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);
                if (null == networkInfo) {
                    LogManager.logDebug(TAG, "netWorkInfo == null ");
                    continue;
                }
                int flag = networkInfo.getType();
                if (flag == ConnectivityManager.TYPE_ETHERNET) {
                    LinkProperties prop = getConnectivityManager(context).getLinkProperties(network);
                    if (prop == null) {
                        continue;
                    }
                    List<RouteInfo> routes = prop.getRoutes();

                    for (int i = 0; i < routes.size(); i++) {
                        String gateway = extractIpv4(routes.get(i).getGateway().toString());
                        if (gateway.contains("0.0.0.0") || TextUtils.isEmpty(gateway)) {
                            continue;
                        }
                        sb.append(gateway).append(" ");
                        gateways.add(gateway);
                    }

                } else if (flag == ConnectivityManager.TYPE_WIFI) {
                    // WifiUtils is asked twice, once for the log text and once for the list.
                    sb.append(WifiUtils.getGateway(context));
                    gateways.add(WifiUtils.getGateway(context));
                }

            }
            LogManager.logDebug(TAG, "gateway=" + sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gateways;
    }

    /**
     * WifiUtils is asked only when the label is "WiFi", mock included; otherwise the result is 0.
     */
    public static int getWifiRssi(Context context) {
        return getNetworkType(context).equals("WiFi") ? WifiUtils.getRssi(context) : 0;
    }

    public static String getWifiSsid(Context context) {
        return getNetworkType(context).equals("WiFi") ? WifiUtils.getSsid(context) : "";
    }

    /**
     * On Ethernet this returns getSubnetMask's prefix-length string. In every other state, Wi-Fi
     * or not, it returns whatever WifiUtils.getNetmask gives. Each branch computes its value
     * twice, once for the log line.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getEthernetSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        if (getNetworkType(context).equals("ETHERNET")) {
            LogManager.logDebug(TAG, "getSubnetMask: " + getSubnetMask(context));
            return getSubnetMask(context);
        } else {
            LogManager.logDebug(TAG, "getSubnetMask: " + WifiUtils.getNetmask(context));
            return WifiUtils.getNetmask(context);
        }
    }

    /**
     * getNetworkType never returns null, so a null context simply yields false.
     */
    public static boolean isEthernet(Context context) {
        return "ETHERNET".equals(getNetworkType(context));
    }


    /**
     * 网络状态码
     */
    public static int getNetworkTypeCode() {
        // Numeric twin of getNetworkType. It uses the application context from ApplicationUtil and
        // skips the mockNet override, so it reports the real connection even while a mock label is
        // set. A failed lookup is printed and treated as no network.
        NetworkInfo activeNetInfo = null;
        try {
            activeNetInfo = getConnectivityManager(ApplicationUtil.getApplication()).getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (activeNetInfo == null) {
            return NETWORK_TYPE_NONE;
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int nType = activeNetInfo.getSubtype();
            if (nType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return NETWORK_TYPE_2G;
            } else if (nType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                return NETWORK_TYPE_3G;
            } else if (nType == TelephonyManager.NETWORK_TYPE_LTE) {
                return NETWORK_TYPE_4G;
            } else if (nType == TelephonyManager.NETWORK_TYPE_NR) {
                return NETWORK_TYPE_5G;
            } else {
                return NETWORK_TYPE_OTHER;
            }
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NETWORK_TYPE_ETHERNET;
        }
        // A connection of a type other than Wi-Fi, mobile or Ethernet gives OTHER, not NONE.
        return NETWORK_TYPE_OTHER;
    }

    /**
     * Returns a non-loopback address as text, preferring interface eth0. It first takes the last
     * matching address on eth0, else the first match on any interface in enumeration order.
     * useIPv4 picks IPv4 or IPv6, and IPv6 results lose their zone and are upper-cased. No match,
     * or any exception, gives "".
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            // the last matching address of eth0 wins
            String eth0Address = "";
            for (NetworkInterface intf : interfaces) {
                if (!"eth0".equals(intf.getName())) {
                    continue;
                }
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Only IPv6 text contains a colon; dotted IPv4 text never does.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                eth0Address = sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Example: "fe80::a1b2%eth0" becomes "FE80::A1B2".
                                eth0Address = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(eth0Address)) {
                return eth0Address;
            }

            // The fallback scan returns on the first match, so interface order decides. eth0 is
            // scanned again here but had nothing that matched in the first pass.
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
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

        }
        // Reached when no address matched or when enumeration threw.
        return "";
    }

    public static String getWifiBssid(Context context) {
        return getNetworkType(context).equals("WiFi") ? WifiUtils.getBssid(context) : "";
    }

    /**
     * Each element is followed by one space, the last one included: ["a", "b"] gives "a b ", and
     * an empty list gives "".
     */
    public static String joinWithSpaces(List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s).append(" ");
        }
        return sb.toString();
    }

    public static String extractIpv4(String string) {
        // Each octet alternative covers a range: 25[0-5] is 250–255, 2[0-4]\d is 200–249, 1\d{2}
        // is 100–199 and [1-9]?\d is 0–99. The pattern is three octets each followed by a dot,
        // then a final octet.
        Pattern pattern = Pattern.compile("((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))");
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            String s = matcher.group();
            if (!TextUtils.isEmpty(s)) {
                return s;
            }
        }
        return "";
    }
}
