// Stand-in for Tencent HTTPDNS's LocalDnsResult: ";"-joined IPv4 and IPv6 addresses ("0" = none).
package com.tencent.msdk.dns.core.resolver.local;

import com.tencent.msdk.dns.core.resolver.result.DnsResult;

public final class LocalDnsResult extends DnsResult {
    private final String ipv4;
    private final String ipv6;

    LocalDnsResult(String ipv4, String ipv6) {
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    public static LocalDnsResult empty() {
        return new LocalDnsResult("0", "0");
    }

    public String getIpv4() {
        return ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }
}
