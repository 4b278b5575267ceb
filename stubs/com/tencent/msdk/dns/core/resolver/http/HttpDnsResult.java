// Stand-in for Tencent HTTPDNS's HttpDnsResult: the HTTPDNS server's answer (ip, ttl, client ip).
package com.tencent.msdk.dns.core.resolver.http;

import com.tencent.msdk.dns.core.resolver.result.DnsResult;

public final class HttpDnsResult extends DnsResult {
    private final String ip;
    private final long ttl;
    private final String clientIp;

    private HttpDnsResult(String ip, long ttl, String clientIp) {
        this.ip = ip;
        this.ttl = ttl;
        this.clientIp = clientIp;
    }

    public static HttpDnsResult empty() {
        return new HttpDnsResult("0", 0, "0");
    }

    public static boolean isValid(HttpDnsResult result) {
        return result != null && !"0".equals(result.ip) && result.ttl > 0;
    }

    public String getIp() {
        return ip;
    }

    public long getTtl() {
        return ttl;
    }

    public String getClientIp() {
        return clientIp;
    }
}
