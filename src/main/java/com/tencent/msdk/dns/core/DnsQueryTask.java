/*
 * Runs one resolver lookup for a domain on a pool thread, keeps its result for the caller, and
 * counts down a shared latch so the waiting lookup task knows this query finished.
 */
package com.tencent.msdk.dns.core;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.log.Logger;
import com.tencent.msdk.dns.resolver.Resolver;
import com.tencent.msdk.dns.core.resolver.http.HttpDnsResult;
import com.tencent.msdk.dns.core.resolver.result.DnsResult;

import java.util.concurrent.CountDownLatch;

public final class DnsQueryTask<T extends DnsResult> implements Runnable {

    private CountDownLatch latch;
    private T result;
    private Resolver<T> resolver;
    private String domain;

    public DnsQueryTask(CountDownLatch latch, Resolver<T> resolver, String domain) {
        this.latch = latch;
        this.resolver = resolver;
        this.domain = domain;
    }

    @Override
    public void run() {
        // A missing latch, resolver or domain returns without counting down, so the waiter then
        // blocks until its timeout.
        if (null == latch || null == resolver || TextUtils.isEmpty(domain)) {
            return;
        }
        // 查询到的httpDns结果做缓存
        resolver.setCallback(new Resolver.ResultCallback<T>() {
            @Override
            public void onResult(T value) {
                // The same callback is set for both resolver types; only valid HTTP results reach
                // DnsCache, so local answers are never cached.
                if (value instanceof HttpDnsResult) {
                    HttpDnsResult httpResult = (HttpDnsResult) value;
                    if (HttpDnsResult.isValid(httpResult)) {
                        Logger.log("Cache httpDns.");
                        DnsCache.putCache(domain, httpResult);
                    }
                }
            }
        });

        result = resolver.lookup(domain);
        latch.countDown();
    }

    public T getResult() {
        return result;
    }
}
