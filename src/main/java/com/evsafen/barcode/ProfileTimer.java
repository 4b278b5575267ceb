/*
 * Measures wall-clock time in milliseconds between a startProfile call and a stopProfile call,
 * using -1 to mark a start or a result that is not set. Two lazily created shared timers let two
 * spans be timed independently. Calls must come in the order start, stop, then getElapsed.
 */
package com.evsafen.barcode;

public class ProfileTimer {

    private final static long NOT_STARTED = -1;
    private static ProfileTimer instance;
    private static ProfileTimer secondInstance;

    public static ProfileTimer getInstance() {
        if (instance == null) {
            synchronized (ProfileTimer.class) {
                if (instance == null) {
                    instance = new ProfileTimer();
                }
            }
        }
        return instance;
    }

    public static ProfileTimer getSecondInstance() {
        if (secondInstance == null) {
            synchronized (ProfileTimer.class) {
                if (secondInstance == null) {
                    secondInstance = new ProfileTimer();
                }
            }
        }
        return secondInstance;
    }

    // 开始时间与总耗时
    private long startTime = NOT_STARTED;
    private long elapsedTime = NOT_STARTED;

    public long getElapsed() {
        // startProfile resets the result to -1, so getElapsed throws until a stop follows a start;
        // getLastElapsed returns the -1 instead of throwing.
        if (elapsedTime < 0) {
            throw new NullPointerException("必须先调用stopProfile!");
        }
        return elapsedTime;
    }

    public long getLastElapsed() {
        return elapsedTime;
    }

    public void startProfile() {
        elapsedTime = NOT_STARTED;
        startTime = System.currentTimeMillis();
    }

    public void stopProfile() {

        if (startTime < 0) {
            throw new NullPointerException("必须先调用startProfile!");
        }

        // A start at 1000 and a stop at 1250 give 250. Resetting the start means a second stop
        // without a new start throws.
        elapsedTime = System.currentTimeMillis() - startTime;
        startTime = NOT_STARTED;
    }
}
