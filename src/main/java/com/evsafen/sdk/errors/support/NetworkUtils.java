/*
 * Collects network diagnostics for the device. Local IP addresses come from Java's
 * NetworkInterface list, and the active network type comes from ConnectivityManager. On API 21 and
 * above, each network's DNS servers, IP addresses, prefix lengths and gateways are read from its
 * LinkProperties. Wi-Fi specifics are delegated to WifiUtils. All ConnectivityManager access goes
 * through one lazily cached instance. Many Wi-Fi helpers first check getNetworkType, so they
 * return their empty value unless the active network is WiFi. Several results are space-joined
 * strings, and each item in them ends with a space.
 */
package com.evsafen.sdk.errors.support;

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
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    public static final int NET_CODE_0 = 0;
    public static final int NET_CODE_1 = 1;
    public static final int NET_CODE_2 = 2;
    public static final int NET_CODE_3 = 3;
    public static final int NET_CODE_4 = 4;
    public static final int NET_CODE_5 = 5;
    public static final int NET_CODE_6 = 6;

    /**
     * Returns the host address text of a non-loopback interface address of the requested family.
     * It returns an empty string when none is found or when enumerating interfaces throws.
     */
    public static String getLocalIpAddress(boolean ipv4) {
        // eth0 is preferred; otherwise the first matching address of any interface is used
        String ethAddress = "";
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                if ("eth0".equals(networkInterface.getName())) {
                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        if (!inetAddress.isLoopbackAddress()) {
                            String hostAddress = inetAddress.getHostAddress();
                            // An address counts as IPv4 when its text has no colon, because
                            // textual IPv6 addresses always contain colons.
                            boolean isIPv4 = hostAddress.indexOf(':') < 0;
                            if (ipv4) {
                                if (isIPv4) {
                                    // The loop does not stop at a match, so when eth0 has several
                                    // IPv4 addresses the last one enumerated is kept.
                                    ethAddress = hostAddress;
                                }
                            } else {
                                if (!isIPv4) {
                                    int end = hostAddress.indexOf('%');
                                    // The scope suffix after '%' is cut off and the letters are
                                    // upper-cased, so fe80::1a2b%eth0 becomes FE80::1A2B.
                                    ethAddress = end < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, end).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(ethAddress)) {
                return ethAddress;
            }

            // The second pass returns the first match at once, in enumeration order. Eth0 cannot
            // match here, because the first pass already found nothing on it.
            for (NetworkInterface networkInterface : networkInterfaces) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        boolean isIPv4 = hostAddress.indexOf(':') < 0;
                        if (ipv4) {
                            if (isIPv4) {
                                return hostAddress;
                            }
                        } else {
                            if (!isIPv4) {
                                int end = hostAddress.indexOf('%');
                                return end < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, end).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        // This is reached when no interface has a non-loopback address of the requested family, or
        // when enumeration threw.
        return "";
    }

    /**
     * The manager is cached for the life of the class and shared by every method below. It is
     * volatile so that the double-checked lazy set in getConnectivityManager is seen by other
     * threads.
     */
    private static volatile ConnectivityManager connectivityManager;

    /**
     * The service is fetched from whichever context arrives first, so that first call needs a
     * non-null context. Contexts passed on later calls are ignored.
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
     * Classifies the active network as WiFi, ETHERNET or a mobile generation. It returns an empty
     * string for a null context, for no active network, or for any other type. Other methods here
     * compare against these exact literals, so changing a literal changes their behaviour.
     */
    public static String getNetworkType(Context context) {
        if (context == null) {
            return "";
        }
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int type = info.getSubtype();
            // map the mobile subtype to 2G/3G/4G/5G
            if (type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE) {
                return "2G";
            } else if (type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_HSDPA || type == TelephonyManager.NETWORK_TYPE_EVDO_A || type == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                    type == TelephonyManager.NETWORK_TYPE_EVDO_B || type == TelephonyManager.NETWORK_TYPE_HSPA) {
                return "3G";
            } else if (type == TelephonyManager.NETWORK_TYPE_LTE) {
                return "4G";
            } else if (type == TelephonyManager
                    .NETWORK_TYPE_NR) {
                return "5G";
            }
            // Mobile subtypes not listed above fall through with their numeric code, so
            // NETWORK_TYPE_HSPAP gives undispachtype_15.
            return "undispachtype_" + type;
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "ETHERNET";
        }
        return "";
    }

    /**
     * Gathers the DNS servers of every network the system reports, not only the active one. They
     * come in network order, and duplicates are kept. Below API 21 the list is empty.
     */
    @RequiresApi(api = 21)
    public static List<String> getDnsServers(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new ArrayList<>();
        }
        List<String> dnses = new ArrayList<String>();
        try {
            StringBuilder dnsesArray = new StringBuilder();
            Network[] networks = getConnectivityManager(context).getAllNetworks();
            for (Network network : networks) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (linkProperties != null) {
                    List<InetAddress> dnsList = linkProperties.getDnsServers();
                    for (int i = 0; i < dnsList.size(); i++) {
                        String item = dnsList.get(i).getHostAddress();
                        dnses.add(item);
                        dnsesArray.append(item).append(" ");
                    }
                }
            }
            Log.i(TAG, "dnses=" + dnsesArray.toString());
        } catch (Exception e) {
            // On failure, the addresses gathered before the exception are still returned.
            Log.e("com.error.dns", StackTraces.getStackTraceString(e));
        }
        return dnses;
    }

    @RequiresApi(api = 21)
    public static String getIpAddresses(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        Network[] networks = getConnectivityManager(context).getAllNetworks();
        StringBuilder mIP = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (networkInfo == null) {
                Log.e(TAG, "netWorkInfo == null ");
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (linkProperties != null) {
                    List<LinkAddress> linkAddress = linkProperties.getLinkAddresses();
                    for (int i = 0; i < linkAddress.size(); i++) {
                        InetAddress address = linkAddress.get(i).getAddress();
                        mIP.append(address.getHostAddress()).append(" ");
                    }

                }
            }
        }
        Log.i(TAG, "ip=" + mIP.toString());
        return mIP.toString();
    }

    @RequiresApi(api = 21)
    public static String getSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        Network[] networks = getConnectivityManager(context).getAllNetworks();
        StringBuilder subnetMask = new StringBuilder();

        for (Network network : networks) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = getConnectivityManager(context).getNetworkInfo(network);
            } catch (NullPointerException n) {
                n.printStackTrace();
            }

            if (networkInfo == null) {
                Log.e(TAG, "netWorkInfo == null ");
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (linkProperties != null) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    if (linkAddresses != null) {
                        for (int i = 0; i < linkAddresses.size(); i++) {
                            int prefixLength = linkAddresses.get(i).getPrefixLength();
                            subnetMask.append(prefixLength).append(" ");
                        }
                    }
                }
            }
        }
        Log.i(TAG, "subnetMask=" + subnetMask);
        return subnetMask.toString();
    }

    /**
     * Returns gateways for ethernet and Wi-Fi networks. Ethernet gateways come from the route
     * table and Wi-Fi ones from WifiUtils. The same values are also logged as one space-joined
     * string.
     */
    @RequiresApi(api = 21)
    public static List<String> getGateways(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new ArrayList<>();
        }
        List<String> gatewayList = new ArrayList<>();
        Network[] networks = getConnectivityManager(context).getAllNetworks();
        StringBuilder gateway = new StringBuilder();

        for (Network network : networks) {
            NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (networkInfo == null) {
                Log.e(TAG, "netWorkInfo == null ");
            } else {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_ETHERNET) {
                    LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                    if (linkProperties != null) {
                        List<RouteInfo> routeInfoList = linkProperties.getRoutes();
                        for (int i = 0; i < routeInfoList.size(); i++) {
                            String g = routeInfoList.get(i).getGateway().toString();
                            if (!g.contains("0.0.0.0")) {
                                if (g.startsWith("/")) {
                                }
                                g = g.replaceFirst("/", "");
                                gateway.append(g).append(" ");
                                gatewayList.add(g);
                            }
                        }
                    }
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    // For Wi-Fi, the WifiUtils value is taken as it is, once for each Wi-Fi
                    // network listed.
                    gateway.append(WifiUtils.getWifiMacAddressOrGateway(context));
                    gatewayList.add(WifiUtils.getWifiMacAddressOrGateway(context));
                }
            }
        }
        Log.i(TAG, "gateway=" + gateway.toString());
        return gatewayList;
    }

    /**
     * Returns 0 unless the active network is WiFi. The SSID and MAC helpers below use the same
     * check and return an empty string instead.
     */
    public static int getWifiLevel(Context context) {
        if (getNetworkType(context).equals("WiFi")) {
            return WifiUtils.getLevel(context);
        }
        return 0;
    }

    public static String getWifiSsid(Context context) {
        if (getNetworkType(context).equals("WiFi")) {
            return WifiUtils.getSsid(context);
        }
        return "";
    }

    /**
     * On ethernet this returns the prefix lengths from getSubnetMask. Any other state, including
     * no active network, falls back to WifiUtils.getWifiSubnetMask.
     */
    @RequiresApi(api = 21)
    public static String getEthernetSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        if (getNetworkType(context).equals("ETHERNET")) {
            Log.i(TAG, "getSubnetMask: " + getSubnetMask(context));
            return getSubnetMask(context);
        }
        Log.i(TAG, "getSubnetMask: " + WifiUtils.getWifiSubnetMask(context));
        return WifiUtils.getWifiSubnetMask(context);
    }

    public static boolean isEthernet(Context context) {
        return ("ETHERNET".equals(getNetworkType(context)));
    }

    public static String getWifiMacAddress(Context context) {
        if (getNetworkType(context).equals("WiFi")) {
            return WifiUtils.getMacAddress(context);
        }
        return "";
    }

    /**
     * Each item is followed by one space, so [a, b] gives "a b " and an empty list gives an empty
     * string. A null item is appended as the text null.
     */
    public static String joinWithSpaces(List<String> items) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : items) {
            stringBuilder.append(item).append(" ");
        }
        return stringBuilder.toString();
    }
}
