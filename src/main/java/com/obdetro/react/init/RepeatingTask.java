/*
 * Runs a listener on the worker handler at startTime plus factor times intervalFactor for
 * successive entries of delayFactors, passing the active time measured since startTime. It stops
 * when cancelled, when the factors run out, or once active time appears.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import com.evsafen.sdk.utils.HandlerUtil;

/**
 * <p>特性：
 * <ul>
 * <li>在每次schedule任务前，重新计算本次延迟时间，前面延迟任务执行迟滞的时候，会有补差逻辑</li>
 * <li>可准确计算每次TICK的时候累计活跃时间</li>
 * </ul>
 * <p/>
 */
public class RepeatingTask {
    private int tickIndex = 0;
    private boolean cancelled = false;
    final int intervalFactor;
    final long startTime;
    /**
     * Offsets in units of intervalFactor, measured from startTime; the constructor reads index 0,
     * so the array must be non-empty.
     */
    final double[] delayFactors;
    final TickListener listener;

    public interface TickListener {
        void onTick(int intervalFactor, long startTime, int repeatIndex, double[] futureFactors, long activeElapse);
    }

    private Runnable tickRunnable = new Runnable() {
        // delayMillis = factor * intervalMillis
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            long activeTime = ActiveTimeTracker.getInstance().getActiveTime(startTime, now);

            try {
                // tickIndex is incremented here, so the delay below uses the following factor;
                // listener exceptions are printed and do not stop the loop.
                listener.onTick(intervalFactor, startTime, tickIndex++, delayFactors, activeTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Once the tracker reports any active time, no further tick is scheduled.
            if (activeTime > 0) {
                return;
            }

            // The delay is measured from startTime, not from this tick: with intervalFactor 1000
            // and factors {1, 2.5}, a tick running at start+1010 posts after 1490 ms and lands at
            // start+2500.
            if (tickIndex < delayFactors.length) {
                HandlerUtil.getWorkerHandler().postDelayed(this,
                        (long) (delayFactors[tickIndex] * intervalFactor) - (now - startTime));
            }
        }
    };

    public RepeatingTask(int intervalFactor, long startTime, double[] delayFactors, TickListener tickListener) {
        this.intervalFactor = intervalFactor;
        this.startTime = startTime;
        this.delayFactors = delayFactors;
        this.listener = tickListener;
        long now = SystemClock.elapsedRealtime();
        HandlerUtil.getWorkerHandler().postDelayed(tickRunnable,
                (long) (delayFactors[tickIndex] * intervalFactor) - (now - startTime));
    }

    public void cancel() {
        this.cancelled = true;
        HandlerUtil.getWorkerHandler().removeCallbacks(tickRunnable);
    }
}
