// Stand-in for React Native's JavaScriptExecutorFactory (0.63 fork): makes JS engines (kept by the builder, not used: no JavaScript runs).
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {
    JavaScriptExecutor create() throws Exception;

    void startSamplingProfiler();

    void stopSamplingProfiler(String filename);
}
