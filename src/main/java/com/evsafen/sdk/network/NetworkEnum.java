/*
 * Names network properties, each constant carrying the display string returned by getName. DNS,
 * SubnetMask and GateWay are annotated as requiring API level 21, so lint flags their use on lower
 * levels.
 */
package com.evsafen.sdk.network;

import android.os.Build;

import androidx.annotation.RequiresApi;

public enum NetworkEnum {
    /**
     * ip
     */
    IP("IP"),

    /**
     * dns
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    DNS("dns"),

    /**
     * 子网掩码
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    SubnetMask("SubnetMask"),

    /**
     * 网关
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    GateWay("GateWay"),

    /**
     * 网络状态
     */
    NetType("NetType"),

    /**
     * SSID
     */
    SSID("SSID"),

    /**
     * BSSID
     */
    BSSID("BSSID"),

    /**
     * RSSI
     */
    RSSI("RSSI");


    /**
     * The display string can differ from the constant name, e.g. DNS returns "dns".
     */
    private String name;

    NetworkEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
