package com.evsafen.perf.trace;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.evsafen.sdk.utils.LogManager;
import com.evsafen.trace.DebugTrace;
import com.obdetro.react.init.PerfTracker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named timing sections (a systrace section through DebugTrace plus a PerfTracker span whose
 * duration is logged) and the labelled task runners of the startup code: inline, on the ordered
 * worker thread, or on a background pool.
 */
public class PerformanceTrace {
    private static final String TAG = "PerformanceTrace";
    /**
     * Volatile so that every thread sees the tracker start() swaps in.
     */
    private static volatile PerfTracker tracker = new PerfTracker();
    /**
     * Per-thread stack of open names. end() takes the newest, so sections must nest and must end
     * on the thread that began them.
     */
    private static final ThreadLocal<Deque<String>> OPEN = new ThreadLocal<Deque<String>>() {
        @Override
        protected Deque<String> initialValue() {
            return new ArrayDeque<>();
        }
    };
    /**
     * Unbounded cached pool: each task starts at once on an idle or new thread, in no set order.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> new Thread(r, TAG + "-async"));
    /**
     * Created lazily by getHandler. One thread serves every post() call, so those tasks run in
     * queue order.
     */
    private static Handler handler;

    /** Restarts the tracker, so later spans count from the application's start. */
    public static void start() {
        tracker = new PerfTracker();
        LogManager.logDebug(TAG, "start at " + tracker.createdAt);
    }

    public static void begin(String name) {
        OPEN.get().push(name);
        tracker.begin(name);
        DebugTrace.beginSection(name);
    }

    /** Ends the section last begun on this thread; does nothing if none is open. */
    public static void end() {
        // On an ArrayDeque used as a stack, poll takes the latest push and gives null when the
        // deque is empty.
        String name = OPEN.get().poll();
        if (name == null) {
            return;
        }
        DebugTrace.endSection();
        PerfTracker.TimingSpan span = tracker.end(name);
        // The span is dropped from closedSpans once logged, so finished spans do not pile up in
        // the tracker.
        tracker.closedSpans.remove(span);
        LogManager.logDebug(TAG, name + " cost " + (span.endTime - span.startTime) + "ms");
    }

    public static void beginSection(String name) {
        begin(name);
    }

    public static void endSection() {
        end();
    }

    public static void start(String name) {
        begin(name);
    }

    public static void stop() {
        end();
    }

    public static void mark(String name) {
        LogManager.logDebug(TAG, name + " at " + (SystemClock.elapsedRealtime() - tracker.createdAt) + "ms");
    }

    /** Runs the task as a named section, inline. */
    public static void trace(Runnable task, String name) {
        begin(name);
        // end runs in finally, so a throwing task still closes its section and keeps the stack
        // balanced.
        try {
            task.run();
        } finally {
            end();
        }
    }

    /** The startup code's background work: on the ordered worker thread, one task after another. */
    public static void execute(Runnable task, String name) {
        post(task, name);
    }

    public static void runAsync(final Runnable task, final String name) {
        POOL.execute(() -> trace(task, name));
    }

    public static void executeAsync(Runnable task, String name) {
        runAsync(task, name);
    }

    public static void runInBackground(Runnable task, String name) {
        runAsync(task, name);
    }

    /** Queues the task on the single worker thread, behind every task queued before it. */
    public static void post(final Runnable task, final String name) {
        // Tasks run one at a time on the worker thread, so a slow task delays everything queued
        // behind it.
        getHandler().post(() -> trace(task, name));
    }

    public static void runOrdered(Runnable task, String name) {
        post(task, name);
    }

    public static void runDeferred(Runnable task, String name) {
        post(task, name);
    }

    /**
     * Synchronized so that concurrent first calls start only one HandlerThread. That thread is
     * never quit.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
