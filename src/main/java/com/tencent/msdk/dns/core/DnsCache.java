/*
 * Keeps HTTP DNS results per domain in a shared concurrent map. putCache stores a valid result and
 * schedules an ExpireTask on the shared timer; the task removes the entry and deregisters itself.
 * clearCache empties the map and unschedules every pending task.
 */
package com.tencent.msdk.dns.core;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.log.Logger;
import com.tencent.msdk.dns.base.thread.AsyncExecutor;
import com.tencent.msdk.dns.core.resolver.http.HttpDnsResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DnsCache {

    private static Map<String, HttpDnsResult> cache = new ConcurrentHashMap<String, HttpDnsResult>();
    /**
     * Pending ExpireTasks, tracked so clearCache can remove them from the timer.
     */
    private static List<Runnable> cleanupTasks = new CopyOnWriteArrayList<>();

    public static boolean putCache(String domain, HttpDnsResult result) {
        if (TextUtils.isEmpty(domain) || !HttpDnsResult.isValid(result)) {
            return false;
        }
        cache.put(domain, result);
        AsyncExecutor.timer.postDelayed(new ExpireTask(domain), expireMillis(result.getTtl()));
        return true;
    }

    public static HttpDnsResult getCache(String domain) {
        return cache.get(domain);
    }

    public static void clearCache() {
        Logger.log("Cache clean.");
        cache.clear();
        for (Runnable task : cleanupTasks) {
            AsyncExecutor.timer.remove(task);
        }
    }

    private static long expireMillis(long ttl) {
        // Entries expire at three quarters of the TTL: a 600-second TTL gives 450000 ms.
        return (long) (ttl * 0.75 * 1000);
    }

    private static class ExpireTask implements Runnable {

        private String domain;

        public ExpireTask(String domain) {
            this.domain = domain;
            // Registration happens in the constructor, before postDelayed runs, so clearCache
            // already sees the task when it is scheduled.
            cleanupTasks.add(this);
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(domain)) {
                Logger.log("Remove cache of " + domain + " which is expired.");
                cache.remove(domain);
            }
            cleanupTasks.remove(this);
        }

    }
}
