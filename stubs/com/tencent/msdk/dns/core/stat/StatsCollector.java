// Stand-in for Tencent HTTPDNS's StatsCollector: the device facts sent with a lookup report.
package com.tencent.msdk.dns.core.stat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.msdk.dns.MSDKDnsResolver;
import com.tencent.msdk.dns.base.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public final class StatsCollector {
    private final Context context;

    public StatsCollector(Context context) {
        this.context = context;
    }

    public Map<String, String> collect() {
        Map<String, String> map = new HashMap<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        map.put("netType", info == null ? "none" : info.getTypeName());
        map.put("netStack", String.valueOf(NetworkUtils.getNetworkStack()));
        map.put("openId", String.valueOf(MSDKDnsResolver.getInstance().getOpenId()));
        return map;
    }
}
