// Stand-in for Tencent HTTPDNS's AsyncResolver: runs a resolver on the calling (pool) thread,
// measures how long the lookup took, and can interrupt it.
package com.tencent.msdk.dns.core.stat;

import com.tencent.msdk.dns.core.resolver.result.DnsResult;
import com.tencent.msdk.dns.resolver.BaseResolver;
import com.tencent.msdk.dns.resolver.Resolver;

public final class AsyncResolver<T extends DnsResult> implements Resolver<T> {
    private final BaseResolver<T> resolver;
    private volatile long costTime;

    public AsyncResolver(BaseResolver<T> resolver) {
        this.resolver = resolver;
    }

    @Override
    public void setCallback(ResultCallback<T> callback) {
        resolver.setCallback(callback);
    }

    @Override
    public T lookup(String domain) {
        long start = System.nanoTime();
        resolver.setWorker(Thread.currentThread());
        try {
            return resolver.lookup(domain);
        } finally {
            resolver.setWorker(null);
            costTime = (System.nanoTime() - start) / 1000000;
        }
    }

    public void cancel() {
        resolver.interrupt();
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }
}
