/*
 * Reads the current WiFi state (BSSID, SSID, RSSI, gateway, netmask, MAC) from one cached
 * WifiManager and manages saved networks. connectWifi enables WiFi, then buildConfiguration
 * removes any saved network with the same SSID and builds a new configuration.
 * addNetworkAndConnect then saves that configuration and connectToSsid looks it up again by quoted
 * SSID. connectToSsid gives the network a higher priority than every other saved network and
 * enables it while disabling the others. When priorities reach PRIORITY_LIMIT they are renumbered
 * from zero.
 */
package com.evsafen.sdk.errors.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * wifi工具方法类
 */

public class WifiUtils {

    /**
     * A priority equal to or above this value causes every saved network to be renumbered instead
     * of raising the maximum again.
     */
    private static final int PRIORITY_LIMIT = 999999;

    private static List<WifiConfiguration> configuredNetworks;

    /**
     * Taken from the application context on the first call and reused afterward, so the Context
     * passed to later calls is not used for the lookup.
     */
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    /**
     * 整数转ip地址
     */
    public static String intToIp(int ip) {
        int l3 = 255 & ip;
        int l2 = 255 & (ip >> 8);
        int l1 = 255 & (ip >> 16);
        int l0 = 255 & (ip >> 24);
        return new StringBuffer().append(l3).append(".").append(l2).append(".")
                .append(l1).append(".").append(l0).toString();
    }

    /**
     * bssid mac地址
     */
    public static String getBssid(Context context) {
        WifiInfo wi =null;
        try {
            wi = getWifiManager(context).getConnectionInfo();
        } catch (Throwable e) {
            Log.e("WifiUtils", StackTraces.getStackTraceString(e));
        }
        // Returns "-" when the connection info is unreadable or has no BSSID, and otherwise the
        // BSSID in lower case.
        return wi == null ? "-" : (wi.getBSSID() == null ? "-" : wi.getBSSID())
                .toLowerCase();
    }

    /**
     * 获取网关
     */
    public static String getGateway(Context context) {
        DhcpInfo di = getWifiManager(context).getDhcpInfo();
        if (di == null) {
            return "";
        }
        return intToIp(di.gateway);
    }

    /**
     * Returns the highest priority among saved networks, with a floor of 0. An empty list gives 0.
     */
    private static int getMaxPriority(Context context) {
        List<WifiConfiguration> pconf = getWifiManager(context).getConfiguredNetworks();
        int max = 0;
        for (WifiConfiguration config : pconf) {
            if (config.priority > max) {
                max = config.priority;
            }
        }
        return max;
    }

    public static int getRssi(Context context) {
        WifiInfo wi =null;
        try {
            wi = getWifiManager(context).getConnectionInfo();
        } catch (Throwable e) {
            Log.e("WifiUtils", StackTraces.getStackTraceString(e));
        }
        // Returns 0 when the connection info cannot be read.
        return wi == null ? 0 : wi.getRssi();
    }

    /**
     * 获取wifi网络名
     */
    public static String getSsid(Context context) {
        WifiInfo wi = null;
        try {
            wi = getWifiManager(context).getConnectionInfo();
        } catch (Throwable e) {
            Log.e("WifiUtils", StackTraces.getStackTraceString(e));
        }
        // Returns "-" when the connection info cannot be read. Otherwise the SSID is returned as
        // WifiInfo gives it, without quoteSsid.
        return wi == null ? "-" : wi.getSSID();
    }

    public static String getNetmask(Context context) {
        DhcpInfo di = getWifiManager(context).getDhcpInfo();
        if (di == null) {
            // Returns "-" here where getGateway returns "", so empty-string checks are not the
            // same for the two methods.
            return "-";
        }
        return intToIp(di.netmask);
    }

    /**
     * Signal strength in 5 levels (0-4) from the current RSSI.
     */
    public static int getLevel(Context context) {
        return WifiManager.calculateSignalLevel(getRssi(context), 5);
    }

    /**
     * This device's WiFi MAC address, "" when the connection info cannot be read.
     */
    public static String getMacAddress(Context context) {
        try {
            String mac = getWifiManager(context).getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Throwable e) {
            Log.e("WifiUtils", StackTraces.getStackTraceString(e));
            return "";
        }
    }

    /**
     * The DHCP gateway, or this device's WiFi MAC address when there is no DHCP info.
     */
    public static String getWifiMacAddressOrGateway(Context context) {
        String gateway = getGateway(context);
        return TextUtils.isEmpty(gateway) ? getMacAddress(context) : gateway;
    }

    public static String getWifiSubnetMask(Context context) {
        return getNetmask(context);
    }

    /**
     * Uses double-checked locking, so concurrent first calls create the manager only once.
     */
    private static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            synchronized (WifiUtils.class) {
                if (wifiManager == null) {
                    wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                }
            }
        }
        return wifiManager;
    }

    public static void enableWifi(Context context) {
        WifiManager wm = getWifiManager(context);
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
    }

    /**
     * Sorts saved networks by ascending priority, sets each priority to its index and saves the
     * list. Returns the count, which is one above the highest new priority. For example,
     * priorities 5, 999998 and 12 become 0, 2 and 1, and the method returns 3 as the next free
     * priority.
     */
    private static int reorderPriorities(Context context) {
        WifiManager wm = getWifiManager(context);
        List<WifiConfiguration> configurations = wm.getConfiguredNetworks();
        sortByPriority(configurations);

        int size = configurations.size();

        for (int i = 0; i < size; i++) {
            WifiConfiguration config = configurations.get(i);
            config.priority = i;
            wm.updateNetwork(config);
        }
        wm.saveConfiguration();
        return size;
    }

    public static void disableWifi(Context context) {
        WifiManager wm = getWifiManager(context);
        if (wm.isWifiEnabled()) {
            wm.setWifiEnabled(false);
        }
    }

    /**
     * Add a network and connect to it.
     *
     * @param context
     *         context used to get the wifi manager
     * @param wifiConfig
     *         configuration of the network
     *
     * @return True if the operation succeeded, false otherwise
     */
    public static boolean addNetworkAndConnect(Context context, WifiConfiguration wifiConfig) {
        // The id returned by addNetwork is not used. The network is found again by SSID in
        // connectToSsid.
        WifiManager wm = getWifiManager(context);
        wm.addNetwork(wifiConfig);
        return connectToSsid(context, wifiConfig.SSID);
    }

    /**
     * Returns false when no saved network has the quoted SSID or the list is null or empty.
     * Otherwise it returns the result of enableNetwork with disableOthers set to true, which is
     * attempted after the current network is disconnected.
     */
    public static boolean connectToSsid(Context context, String ssid) {
        WifiManager wm = getWifiManager(context);
        List<WifiConfiguration> configuredList = wm.getConfiguredNetworks();
        if (configuredList != null && configuredList.size() > 0) {
            for (WifiConfiguration config : configuredList) {
                if (config.SSID != null && config.SSID.equals(quoteSsid(ssid))) {
                    // Found desired configuration
                    wm.disconnect();
                    int maxPriority = getMaxPriority(context);

                    // The maximum is raised by one first. If the maximum is 999998 the next value
                    // is 999999, which reaches the limit, so all priorities are renumbered and the
                    // count is used instead.
                    if (++maxPriority >= PRIORITY_LIMIT) {
                        maxPriority = reorderPriorities(context);
                    }

                    // Set highest priority to this configured network
                    config.priority = maxPriority;
                    wm.updateNetwork(config);
                    wm.saveConfiguration();

                    // Enable one network and connect
                    if (wm.enableNetwork(config.networkId, true)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null or empty input gives "". Text of at least two characters that already starts and ends
     * with a double quote is returned unchanged. Anything else is wrapped in quotes, so abc
     * becomes "abc" and a single quote character becomes three. Passwords and keys use the same
     * rule.
     */
    public static String quoteSsid(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int len = str.length() - 1;
        if (len > 0 && (str.charAt(0) == '"' && str.charAt(len) == '"')) {
            return str;
        }

        return "\"" + str + "\"";
    }

    /**
     * sort the given list of wifi configurations in ascending priority order
     *
     * @param configurations
     *         wifi configurations listed
     */
    private static void sortByPriority(List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            public int compare(WifiConfiguration object1, WifiConfiguration object2) {
                // The comparator subtracts priorities, so lower priorities come first.
                return object1.priority - object2.priority;
            }
        });
    }

    /**
     * find the first configured network which matches the given ssid
     *
     * @param ssid
     *         wifi ssid to find in the configured networks
     *
     * @return wifi configuration if found, null if not
     */
    private static WifiConfiguration findConfiguredNetwork(Context context, String ssid) {
        List<WifiConfiguration> configurations = getWifiManager(context).getConfiguredNetworks();
        if (configurations == null || configurations.size() == 0) {
            return null;
        }

        for (WifiConfiguration configuration : configurations) {
            if (configuration.SSID != null && configuration.SSID.equals(quoteSsid(ssid))) {
                return configuration;
            }
        }

        return null;
    }

    /**
     * @param type
     *         Wifi auth type
     *         类型
     *         1、nopwd
     *         2、WEP
     *         3、WPA
     */
    public static WifiConfiguration buildConfiguration(Context context, String ssid, String pwd, int type) {
        // Besides building the configuration, this removes any saved network with the same SSID
        // from the WifiManager before returning. A type other than 1, 2 or 3 leaves every
        // allowed-set empty apart from the SSID.
        WifiManager wm = getWifiManager(context);
        WifiConfiguration wc = new WifiConfiguration();
        wc.allowedAuthAlgorithms.clear();
        wc.allowedGroupCiphers.clear();
        wc.allowedKeyManagement.clear();
        wc.allowedPairwiseCiphers.clear();
        wc.allowedProtocols.clear();
        wc.SSID = quoteSsid(ssid);
        WifiConfiguration old = findConfiguredNetwork(context, ssid);
        if (null != old) {
            wm.removeNetwork(old.networkId);
        }
        // NOPWD
        if (type == 1) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // WEP
        if (type == 2) {
            wc.hiddenSSID = true;
            wc.wepKeys[0] = quoteSsid(pwd);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.wepTxKeyIndex = 0;
        }

        // WPA
        if (type == 3) {
            wc.preSharedKey = quoteSsid(pwd);
            wc.hiddenSSID = true;
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            // For WPA2
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.status = WifiConfiguration.Status.ENABLED;
        }

        return wc;
    }


    /**
     * The order of steps matters. WiFi is enabled first, and building the configuration removes
     * the old entry before the new one is added and connected. The result is whatever
     * connectToSsid returns.
     */
    public static boolean connectWifi(Context context, String ssid, String pwd, int type) {
        enableWifi(context);
        WifiConfiguration wc = buildConfiguration(context, ssid, pwd, type);
        boolean result = addNetworkAndConnect(context, wc);
        return result;
    }

}
