/*
 * Holds one lazily created, process-wide thread pool that ShellUtils uses to run shell sessions.
 */
package com.evsafen.sdk.errors.support;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {

    private static final String TAG = "ThreadPoolUtil";
    private static volatile ThreadPoolExecutor threadPool;

    public ThreadPoolUtil() {
    }

    /**
     * The pool has no core threads, no upper bound and a SynchronousQueue. A task arriving when no
     * thread is idle therefore gets a new thread, and threads idle for 60 seconds end. The method
     * is synchronized, so only one pool is ever built.
     */
    public synchronized static ThreadPoolExecutor getThreadPool() {
        if (threadPool == null) {
            threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(@NonNull Runnable r) {
                            Log.d(TAG, "newThread");
                            // Appending System.nanoTime() to the name keeps thread names distinct
                            // in logs.
                            return new Thread(r, TAG + System.nanoTime());
                        }
                    });
        }
        return threadPool;
    }

}
