/*
 * Keeps the screen on at full brightness through one process-wide screen-bright wake lock, whose
 * instance is created by double-checked locking. acquire() builds the lock on first use and again
 * after each release. release() frees the lock and drops both the lock and the manager, so the
 * next acquire builds a fresh one. held records whether acquire ran without a later effective
 * release.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWakeLock {

    /**
     * volatile makes the double-checked creation below publish a fully built instance to other
     * threads.
     */
    private static volatile ScreenWakeLock instance = null;
    private PowerManager powerManager;
    private boolean held = false;
    private PowerManager.WakeLock wakeLock;

    public static ScreenWakeLock getInstance() {
        if (instance == null) {
            synchronized (ScreenWakeLock.class) {
                if (instance == null) {
                    instance = new ScreenWakeLock();
                }
            }
        }
        return instance;
    }

    public void acquire(Context context) {
        if (context == null) {
            return;
        }
        // A null manager means no lock exists yet or the last one was released, so a new one is
        // made here.
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "screenon");
            wakeLock.setReferenceCounted(false);
        }
        // Reference counting is turned off above, so repeated acquire calls are undone by a
        // single release below, which drops it and clears the manager.
        wakeLock.acquire();
        held = true;
    }

    public void release() {
        // A call while nothing is held leaves every field as it is.
        if (powerManager != null && wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            powerManager = null;
            held = false;
        }
    }

    public boolean isHeld() {
        return held;
    }
}
