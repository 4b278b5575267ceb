/*
 * Singleton timing recorder whose record methods accept a Step and do nothing; Step has one
 * constant, and its constructor ignores its arguments.
 */
package com.evsafen.sdk.utils;

public class InitMonitor {
    private final static InitMonitor _Instance = new InitMonitor();

    public static InitMonitor getInstance() {
        return _Instance;
    }

    public void recordStart(Step step) {
    }

    public void recordEnd(Step step) {
    }

    public void recordDuration(Step step, long duration) {

    }

    public static enum Step {
        INIT_BAIDU("", 0L);

        Step(String description, long priority) {
        }
    }
}
