// Stand-in for Tencent HTTPDNS's local resolver: asks the system resolver (InetAddress).
package com.tencent.msdk.dns.core.resolver.local;

import com.tencent.msdk.dns.resolver.BaseResolver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class LocalDnsResolver extends BaseResolver<LocalDnsResult> {
    @Override
    protected LocalDnsResult resolve(String domain) {
        StringBuilder v4 = new StringBuilder();
        StringBuilder v6 = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                StringBuilder sb = address instanceof Inet4Address ? v4 : v6;
                sb.append(sb.length() > 0 ? ";" : "").append(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            return LocalDnsResult.empty();
        }
        return new LocalDnsResult(v4.length() > 0 ? v4.toString() : "0", v6.length() > 0 ? v6.toString() : "0");
    }
}
