/*
 * Public entry point. init stores the application context, pushes the id, key, token, logging
 * switch and timeout into DnsConfig, and registers NetworkChangeReceiver for connectivity changes.
 * resolveHost runs a DnsLookupTask synchronously on the calling thread, reports its fields merged
 * with collected stats, and returns the IPs. Until init has set a context, resolveHost only
 * returns {"0","0"}.
 */
package com.tencent.msdk.dns.core;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.msdk.dns.base.log.Logger;
import com.tencent.msdk.dns.base.report.Reporter;
import com.tencent.msdk.dns.config.DnsConfig;
import com.tencent.msdk.dns.core.stat.StatsCollector;

import java.util.HashMap;
import java.util.Map;

public final class HttpDns2 {

    static {
        // Loads the native httpdns library when the class is first used.
        System.loadLibrary("httpdns");
    }

    /**
     * Volatile so that other threads, such as the receiver's, see the flag set at the end of init.
     */
    private static volatile boolean initialized;
    private static Context appContext;

    public static boolean isInitialized() {
        return initialized;
    }

    public static String[] resolveHost(String domain) {
        if (appContext == null || TextUtils.isEmpty(domain)) {
            return new String[]{"0", "0"};
        }
        try {
            // 1.查询
            DnsLookupTask lookupTask = new DnsLookupTask(domain);
            lookupTask.run();
            // 2.报告
            reportResult(lookupTask.toMap());
            // 3.返回查询结果
            return lookupTask.getIps();
        } catch (Throwable t) {
            // Any failure, including one during reporting, yields the same {"0","0"} as invalid
            // input, so callers never get an exception.
            return new String[]{"0", "0"};
        }
    }

    public static void init(Context context, String dnsId, String dnsKey, String dnsToken,
                            boolean enableReport, int dnsTimeoutMs) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        Logger.setEnabled(enableReport);
        DnsConfig.setAccountId(dnsId);
        // A null key or token leaves the previous value, so initSimple does not change them.
        if (dnsKey != null) {
            DnsConfig.setEncryptKey(dnsKey);
        }
        if (dnsToken != null) {
            DnsConfig.setDnsSecret(dnsToken);
        }
        DnsConfig.setTimeout(dnsTimeoutMs);
        appContext.registerReceiver(new NetworkChangeReceiver(),
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        initialized = true;
    }

    public static void initSimple(Context context, String dnsId, boolean enableReport,
                                  int dnsTimeoutMs) {
        init(context, dnsId, null, null, enableReport, dnsTimeoutMs);
    }

    public static void setDnsServer(String dnsServer) {
        DnsConfig.setDnsServer(dnsServer);
    }

    private static void reportResult(Map<String, String> values) {
        if (appContext == null) {
            return;
        }
        if (null == values) {
            values = new HashMap<>();
        }
        Map<String, String> reportMap = new StatsCollector(appContext).collect();
        // Collected stats are added after the lookup fields, so a shared key takes the stats
        // value.
        values.putAll(reportMap);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Logger.log(entry.getKey() + ": " + entry.getValue());
        }
        Reporter.report(1, 3, "WGGetHostByName", values);
    }
}
