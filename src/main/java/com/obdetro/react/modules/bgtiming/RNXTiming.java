/*
 * Runs JavaScript timers on the native-modules queue thread. createTimer queues entries ordered by
 * fire time. A single Runnable, doRun, is posted on a Handler for that thread's looper and wakes
 * at the earliest fire time. doFrame then gathers every due timer id and hands them in one batch
 * to JSTimersExecution.callTimers. Repeating entries are re-queued with a new fire time, while
 * one-shot entries are dropped from both the queue and the id map. initialize must run before
 * createTimer, because it creates the handler that scheduling uses.
 */
package com.obdetro.react.modules.bgtiming;

import android.os.Handler;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.SystemClock;
import com.facebook.rn30.react.modules.core.JSTimersExecution;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Timing
 */

public class RNXTiming extends ReactContextBaseJavaModule {

    // Note:  mTimers should only be mutated from the native modules thread (MessageQueue.NATIVE_MODULES)
    private final PriorityQueue<TimerEntry> mTimers;
    // Note:  mTimerIdsToTimers should only be accessed from the background thread
    private final SparseArray<TimerEntry> mTimerIdsToTimers;
    /**
     * Bound to the native-modules queue thread's looper, so doRun runs on the thread that the
     * comments above name for mutating mTimers.
     */
    private Handler nmHandler;

    public RNXTiming(ReactApplicationContext reactContext) {
        super(reactContext);
        mTimers = new PriorityQueue<>(
                11,  // Default capacity
                new Comparator<TimerEntry>() {
                    public int compare(TimerEntry lhs, TimerEntry rhs) {
                        // The earlier fire time comes first
                        long diff = lhs.fireTime - rhs.fireTime;
                        // Compares by the sign of the difference rather than casting the long to
                        // int, which could overflow and reverse the order.
                        return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
                    }
                });
        mTimerIdsToTimers = new SparseArray<TimerEntry>();
    }

    /**
     * doRun passes a millisecond timestamp here, matching the millisecond fireTime values, so
     * "due" means fireTime at or before now.
     */
    private void doFrame(long frameTimeNanos) {
        WritableArray timersToCall = null;

        while (!mTimers.isEmpty() && mTimers.peek().fireTime <= frameTimeNanos) {
            TimerEntry timer = mTimers.poll();
            if (timersToCall == null) {
                timersToCall = Arguments.createArray();
            }
            timersToCall.pushInt(timer.timerId);
            if (timer.repeating) {
                // The next firing is anchored to the current time, not the old fire time. For
                // example, with an interval of 100 and a wake-up at 1050, the timer next fires at
                // 1150.
                timer.fireTime = frameTimeNanos + timer.interval;
                mTimers.add(timer);
            } else {
                mTimerIdsToTimers.remove(timer.timerId);
            }
        }

        // JS is only called when at least one timer was due, so an early wake-up sends nothing.
        if (timersToCall != null) {
            getReactApplicationContext().getJSModule(JSTimersExecution.class)
                    .callTimers(timersToCall);
        }
    }

    private Runnable doRun=new Runnable() {
        @Override
        public void run() {
            long timestamp = SystemClock.currentTimeMillis();
            doFrame(timestamp);
            // Reposts itself for the new head of the queue. When the queue is empty, nothing is
            // posted until createTimer schedules doRun again.
            if (!mTimers.isEmpty()) {
                TimerEntry runningTimer = mTimers.peek();
                long delay = runningTimer.fireTime - timestamp;

                nmHandler.postDelayed(this, delay);
            }
        }
    };

    @ReactMethod
    public void createTimer(int callbackID, int duration, double jsSchedulingTime, boolean repeats) {
        long deviceTime = SystemClock.currentTimeMillis();
        long remoteTime = (long) jsSchedulingTime;

        // If the times on the server (remoteTime) and device (deviceTime) have diverged, account
        // for the difference in our timer.
        long adjustedDuration = Math.max(0, remoteTime - deviceTime + duration);
        // A zero-delay one-shot timer fires immediately without being queued. A zero-delay
        // repeating timer is queued like any other.
        if (duration == 0 && !repeats) {
            WritableArray timerToCall = Arguments.createArray();
            timerToCall.pushInt(callbackID);
            getReactApplicationContext().getJSModule(JSTimersExecution.class)
                    .callTimers(timerToCall);
            return;
        }

        // The fire time is device time plus the adjusted delay. For example, JS scheduled at 1000,
        // device now at 1030 and a duration of 100 give 70 ms left and a fireTime of 1100; the
        // repeat interval stays at the raw duration.
        TimerEntry timerEntry = new TimerEntry(
                callbackID,
                deviceTime+ adjustedDuration,
                duration,
                repeats);
        mTimers.add(timerEntry);
        // The pending wake-up is replaced only when the new entry became the earliest; otherwise
        // the wake-up already posted fires sooner.
        if(mTimers.peek()==timerEntry) {
            nmHandler.removeCallbacks(doRun);
            nmHandler.postDelayed(doRun, adjustedDuration);
        }
        mTimerIdsToTimers.put(callbackID, timerEntry);
    }

    @ReactMethod
    public void deleteTimer(int timerId) {
        TimerEntry timer = mTimerIdsToTimers.get(timerId);
        if (timer == null) {
            return;
        }
        mTimerIdsToTimers.remove(timerId);
        // The entry leaves the queue while doRun stays posted; on its next run doRun finds either
        // nothing due or a later head.
        mTimers.remove(timer);
    }

    @Override
    public void initialize() {
        MessageQueueThreadImpl nativeMQT = (MessageQueueThreadImpl)getReactApplicationContext().getCatalystInstance().getReactQueueConfiguration().getNativeModulesQueueThread();
        nmHandler=new Handler(nativeMQT.getLooper());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Cancels the pending wake-up, so the handler delivers no more timers to JS after
        // teardown.
        nmHandler.removeCallbacks(doRun);
    }

    @Override
    public String getName() {
        return "RNXTiming";
    }

    private static class TimerEntry {

        private final int timerId;
        private final int interval;
        private final boolean repeating;
        private long fireTime;    // next fire time is calculated from this and interval

        private TimerEntry(int timerId, long fireTime, int interval, boolean repeating) {
            this.timerId = timerId;
            this.fireTime = fireTime;
            this.interval = interval;
            this.repeating = repeating;
        }
    }
}
