// Stand-in for Tencent HTTPDNS's HTTP resolver. The HTTPDNS server is outside and not reached,
// so every lookup answers the empty result and the merged answer comes from local DNS.
package com.tencent.msdk.dns.core.resolver.http;

import com.tencent.msdk.dns.base.log.Logger;
import com.tencent.msdk.dns.resolver.BaseResolver;

public final class HttpDnsResolver extends BaseResolver<HttpDnsResult> {
    @Override
    protected HttpDnsResult resolve(String domain) {
        Logger.log("HttpDns server not reachable, no answer for " + domain);
        return HttpDnsResult.empty();
    }
}
