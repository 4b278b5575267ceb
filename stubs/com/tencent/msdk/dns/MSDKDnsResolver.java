// Stand-in for Tencent HTTPDNS (MSDK DNS)'s public facade MSDKDnsResolver, over the SDK core kept in
// the tree (core.HttpDns2). Lookups go through the system resolver; the HTTPDNS and report servers
// are outside and not reached.
package com.tencent.msdk.dns;

import android.content.Context;

import com.tencent.msdk.dns.core.HttpDns2;

public final class MSDKDnsResolver {
    private static final MSDKDnsResolver INSTANCE = new MSDKDnsResolver();
    volatile String openId;

    public static MSDKDnsResolver getInstance() {
        return INSTANCE;
    }

    /** appKey names the app to the report server, which is not reached. */
    public void init(Context context, String dnsId, String appKey, String dnsKey, boolean debug, int timeoutMs) {
        HttpDns2.init(context, dnsId, dnsKey, null, debug, timeoutMs);
    }

    public void WGSetDnsOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
