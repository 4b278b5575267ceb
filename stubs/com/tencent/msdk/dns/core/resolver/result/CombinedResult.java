// Stand-in for Tencent HTTPDNS's CombinedResult: the IPv4 and IPv6 answers of a lookup ("0" = none).
package com.tencent.msdk.dns.core.resolver.result;

public final class CombinedResult {
    private final String ipv4;
    private final String ipv6;

    CombinedResult(String ipv4, String ipv6) {
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    public String[] getIps() {
        return new String[]{ipv4, ipv6};
    }

    @Override
    public String toString() {
        return ipv4 + "," + ipv6;
    }
}
