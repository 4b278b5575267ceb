/*
 * Resolves one domain through a local resolver and an HTTP DNS resolver and merges their answers.
 * run first checks DnsCache; on a hit it reuses the cached HTTP result and queries local DNS too
 * only on a dual-stack network. On a miss it starts both queries on the thread pool and waits on a
 * shared latch for up to the configured timeout. toMap and getIps read the merged result and are
 * only meaningful after run; before that they return an empty map or {"0","0"}.
 */
package com.tencent.msdk.dns.core;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.DnsException;
import com.tencent.msdk.dns.base.NetworkUtils;
import com.tencent.msdk.dns.base.log.Logger;
import com.tencent.msdk.dns.base.thread.AsyncExecutor;
import com.tencent.msdk.dns.config.DnsConfig;
import com.tencent.msdk.dns.core.resolver.http.HttpDnsResolver;
import com.tencent.msdk.dns.core.resolver.http.HttpDnsResult;
import com.tencent.msdk.dns.core.resolver.local.LocalDnsResolver;
import com.tencent.msdk.dns.core.resolver.local.LocalDnsResult;
import com.tencent.msdk.dns.core.resolver.result.CombinedResult;
import com.tencent.msdk.dns.core.resolver.result.ResultMerger;
import com.tencent.msdk.dns.core.stat.AsyncResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DnsLookupTask implements Runnable {

    /**
     * "0" marks a missing domain; run returns at once for it, leaving the task unresolved.
     */
    private String domain = "0";
    private DnsQueryTask<LocalDnsResult> localQuery;
    private LocalDnsResult localResult = LocalDnsResult.empty();
    private AsyncResolver<LocalDnsResult> localResolver;
    private DnsQueryTask<HttpDnsResult> httpQuery;
    private HttpDnsResult httpResult = HttpDnsResult.empty();
    private AsyncResolver<HttpDnsResult> httpResolver;
    private boolean resolved = false;
    private boolean fromCache = false;
    private CombinedResult result;

    public DnsLookupTask(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            this.domain = domain;
        }
        try {
            localResolver = new AsyncResolver<>(new LocalDnsResolver());
            httpResolver = new AsyncResolver<>(new HttpDnsResolver());
        } catch (DnsException dnsException) {
            // ignored
        }
    }

    public Map<String, String> toMap() {
        // Fills nine report keys from the last run, including the cache status and each resolver's
        // addresses and timings.
        Map<String, String> map = new HashMap<>(9);
        if (!resolved) {
            return map;
        }
        map.put("domain", domain);
        map.put("dns", result.toString());
        map.put("isCache", String.valueOf(fromCache));
        map.put("ldns_ip", formatLocalIps());
        map.put("ldns_time", String.valueOf(localResolver.getCostTime()));
        map.put("hdns_ip", getHttpIp());
        map.put("ttl", String.valueOf(httpResult.getTtl()));
        map.put("clientIP", httpResult.getClientIp());
        map.put("hdns_time", String.valueOf(httpResolver.getCostTime()));
        return map;
    }

    public String[] getIps() {
        if (!resolved) {
            return new String[]{"0", "0"};
        }
        return result.getIps();
    }

    @Override
    public void run() {
        if ("0".equals(domain)) {
            return;
        }
        if (null != (httpResult = DnsCache.getCache(domain))) {
            Logger.log("HttpDns cache hit.");
            // 3: dual stack
            if (3 == NetworkUtils.getNetworkStack()) {
                Logger.log("Cur network stack is dual stack");
                localResult = localResolver.lookup(domain);
            }
            result = ResultMerger.mergeCached(localResult, httpResult);
            resolved = true;
            fromCache = true;
            return;
        }
        // The failed cache lookup left httpResult null; resetting it keeps the merge and toMap
        // from seeing null when the HTTP query yields nothing.
        httpResult = HttpDnsResult.empty();
        // The count is two, one per query; each DnsQueryTask counts down after its lookup returns.
        CountDownLatch latch = new CountDownLatch(2);
        localQuery = new DnsQueryTask<>(latch, localResolver, domain);
        httpQuery = new DnsQueryTask<>(latch, httpResolver, domain);
        AsyncExecutor.pool.execute(localQuery);
        AsyncExecutor.pool.execute(httpQuery);
        boolean interrupted = true;
        try {
            // await returns false on timeout, and an InterruptedException also leaves interrupted
            // true, so both paths cancel the resolvers.
            interrupted = !latch.await(DnsConfig.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // ignored
        }
        if (interrupted) {
            Logger.log("LocalDns interrupt.");
            localResolver.cancel();
            Logger.log("HttpDns interrupt.");
            httpResolver.cancel();
            // Force timer
            localResolver.setCostTime(DnsConfig.getTimeout());
            httpResolver.setCostTime(DnsConfig.getTimeout());
        }
        // A query that has not finished still returns null here, so the empty defaults (or the
        // reset above) are kept.
        LocalDnsResult localValue = localQuery.getResult();
        if (null != localValue) {
            localResult = localValue;
        }
        HttpDnsResult httpValue = httpQuery.getResult();
        if (null != httpValue) {
            httpResult = httpValue;
        }
        result = ResultMerger.merge(localResult, httpResult);
        resolved = true;
        fromCache = false;
    }

    private String formatLocalIps() {
        if ("0".equals(localResult.getIpv4()) && "0".equals(localResult.getIpv6())) {
            return "";
        }
        return localResult.getIpv4() + "," + localResult.getIpv6();
    }

    private String getHttpIp() {
        return httpResult.getIp();
    }
}
