// Stand-in for React Native's SystemClock (0.63 fork): wall-clock time as the bridge's timers see it.
package com.facebook.react.common;

public class SystemClock {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
