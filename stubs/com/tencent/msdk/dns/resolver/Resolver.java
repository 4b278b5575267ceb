// Stand-in for Tencent HTTPDNS's Resolver: looks a domain up, and hands the result to a callback.
package com.tencent.msdk.dns.resolver;

import com.tencent.msdk.dns.core.resolver.result.DnsResult;

public interface Resolver<T extends DnsResult> {
    void setCallback(ResultCallback<T> callback);

    T lookup(String domain);

    interface ResultCallback<T> {
        void onResult(T value);
    }
}
