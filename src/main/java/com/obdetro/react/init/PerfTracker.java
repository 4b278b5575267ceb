/*
 * Records named timing spans against the elapsed-realtime clock: begin opens a span under a key,
 * and end closes it and moves it from openSpans to closedSpans, with status text noting a
 * restarted key or an end without a begin.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PerfTracker {
    public final long createdAt;
    public long firstStartAt = NO_TIME;

    /**
     * Sentinel for times not yet recorded; real elapsedRealtime values are never negative.
     */
    public static final long NO_TIME = -1;
    public final Map<String, TimingSpan> openSpans = new ConcurrentHashMap<>();
    public final List<TimingSpan> closedSpans = new CopyOnWriteArrayList<>();

    public PerfTracker() {
        this.createdAt = now();
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * An unmatched key still yields a closed span whose start and end both equal now, so its
     * duration is zero and its status is "no_start".
     */
    public TimingSpan end(String key) {
        long now = now();
        TimingSpan span = openSpans.remove(key);
        if (span != null) {
            span.endTime = now;
            closedSpans.add(span);
            return span;
        }
        // end no start
        span = new TimingSpan(now, key);
        span.endTime = now;
        span.status = "no_start";
        closedSpans.add(span);
        return span;
    }

    public TimingSpan begin(String key) {
        long now = now();
        // Only the first begin after construction sets firstStartAt.
        if (firstStartAt == NO_TIME) {
            firstStartAt = now;
        }
        TimingSpan span = new TimingSpan(now, key);
        // Beginning a key that is already open drops the earlier span; its start time survives
        // only in the new span's status, e.g. "pre:1200".
        TimingSpan previousSpan = openSpans.put(key, span);
        if (previousSpan != null) {
            // 重复开始
            span.status = appendTiming(span.status, "pre", previousSpan.startTime);
        }
        return span;
    }

    /**
     * Joins tagged values with commas: a null status plus pre/1200 gives "pre:1200", and then
     * adding x/5 gives "pre:1200,x:5".
     */
    protected String appendTiming(String status, String tag, long value) {
        if (status == null) {
            return tag + ":" + value;
        }
        return status + "," + tag + ":" + value;
    }

    public static class TimingSpan {
        public final long startTime;
        public long endTime = NO_TIME;
        public final String name;
        public String status;

        public TimingSpan(long startTime, String name) {
            this.startTime = startTime;
            this.name = name;
        }
    }
}
