// Stand-in for React Native's JavaScriptExecutor (0.63 fork): a JS engine handle; never created here since no JavaScript runs.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

public abstract class JavaScriptExecutor {

    private final HybridData mHybridData;

    protected JavaScriptExecutor(HybridData hybridData) {
        mHybridData = hybridData;
    }

    public abstract String getName();
}
