/*
 * Process-wide on/off switch held in one eagerly created instance; it starts disabled until
 * setEnabled(true) is called.
 */
package com.obdetro.react.v8executor;

/**
 * RNX相关的flag配置.
 */

public class ExecutorFlags {
    private static final ExecutorFlags INSTANCE = new ExecutorFlags();
    private boolean enabled = false;

    private ExecutorFlags() {

    }

    public static ExecutorFlags getInstance() {
        return INSTANCE;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
