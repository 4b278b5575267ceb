/*
 * Records up to 30 start/end timestamp pairs in two ring buffers, driven by AppStateUtil state
 * callbacks, and reports how much of a given time window fell inside those intervals.
 * skipsBackground stamps a start in the current slot, skipsForeground stamps the end and advances
 * writeIndex (only while isForeground() is false), and getActiveTime sums the overlaps. register()
 * must be called before any stamps are recorded.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import com.evsafen.sdk.utils.AppStateUtil;

public class ActiveTimeTracker {

    private static final ActiveTimeTracker INSTANCE = new ActiveTimeTracker();
    private final int WINDOW_SIZE = 30;
    private final long[] startTimes = new long[WINDOW_SIZE];
    private final long[] endTimes = new long[WINDOW_SIZE];
    private int writeIndex = 0;

    private AppStateUtil.StateListener stateListener = new AppStateUtil.StateListener() {

        @Override
        public boolean skipsForeground() {
            if (AppStateUtil.isForeground()) {
                return false;
            }
            long now = SystemClock.elapsedRealtime();
            // The end lands in the same slot as its matching start; advancing writeIndex
            // afterwards sends the next start to a new slot.
            endTimes[writeIndex % WINDOW_SIZE] =  now;
            writeIndex ++;
            return false;
        }

        @Override
        public boolean skipsBackground() {
            long now = SystemClock.elapsedRealtime();
            startTimes[writeIndex % WINDOW_SIZE] = now;
            return false;
        }
    };

    public static ActiveTimeTracker getInstance(){
        return INSTANCE;
    }

    private ActiveTimeTracker(){

    }

    public void register(){
        AppStateUtil.addListener(stateListener, AppStateUtil.isBackground());
    }

    /**
     * Times use the elapsedRealtime clock. Example: a window of 100..200 and a stored interval of
     * 150..300 add min(200,300) - max(100,150) = 50.
     */
    public long getActiveTime(long startTime, long endTime){
        if(endTime <= startTime){
            return 0;
        }
        long duration = 0;
        // Only the last 29 completed intervals are read; the oldest slot is reused by the open one.
        int i = Math.max(0, writeIndex - WINDOW_SIZE + 1);
        for(;i < writeIndex; i++){
            long start = startTimes[i % WINDOW_SIZE];
            long end = endTimes[i % WINDOW_SIZE];
            // Slots are filled in time order, so once a start lies past the window no later
            // interval can overlap it.
            if(endTime < start){
                break;
            }
            if(startTime > end){
                continue;
            }
            duration += (Math.min(endTime, end) - Math.max(startTime, start));
        }
        // The open interval starts in the slot writeIndex points at and is capped at the current
        // time.
        if(AppStateUtil.isBackground()){
            long start = startTimes[writeIndex % WINDOW_SIZE];
            if(endTime < start){
                return duration;
            }
            duration += (Math.min(SystemClock.elapsedRealtime(), endTime) - Math.max(startTime, start));
        }
        return duration;
    }

}
