// Stand-in for Tencent HTTPDNS's ResultMerger: a valid HTTPDNS answer gives the IPv4 addresses,
// otherwise the local DNS answer does; IPv6 comes from local DNS.
package com.tencent.msdk.dns.core.resolver.result;

import com.tencent.msdk.dns.core.resolver.http.HttpDnsResult;
import com.tencent.msdk.dns.core.resolver.local.LocalDnsResult;

public final class ResultMerger {
    public static CombinedResult merge(LocalDnsResult local, HttpDnsResult http) {
        return new CombinedResult(HttpDnsResult.isValid(http) ? http.getIp() : local.getIpv4(), local.getIpv6());
    }

    public static CombinedResult mergeCached(LocalDnsResult local, HttpDnsResult cached) {
        return merge(local, cached);
    }
}
