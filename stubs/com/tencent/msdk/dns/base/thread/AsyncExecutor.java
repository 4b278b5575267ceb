// Stand-in for Tencent HTTPDNS's AsyncExecutor: a thread pool for lookups and a timer for delayed
// tasks (cache expiry) that can be removed again. Daemon threads.
package com.tencent.msdk.dns.base.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class AsyncExecutor {
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "msdk-dns");
            t.setDaemon(true);
            return t;
        }
    };
    public static final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);
    public static final Timer timer = new Timer();

    public static final class Timer {
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(DAEMON);
        private final Map<Runnable, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

        public void postDelayed(final Runnable task, long delayMillis) {
            tasks.put(task, scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    tasks.remove(task);
                    task.run();
                }
            }, delayMillis, TimeUnit.MILLISECONDS));
        }

        public void remove(Runnable task) {
            ScheduledFuture<?> future = tasks.remove(task);
            if (future != null) {
                future.cancel(false);
            }
        }
    }
}
