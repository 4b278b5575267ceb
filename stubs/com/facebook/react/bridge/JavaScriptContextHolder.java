// Stand-in for React Native's JavaScriptContextHolder (0.63 fork): the pointer to the JS runtime, for JSI. No JavaScript runs here, so it holds 0.
package com.facebook.react.bridge;

public class JavaScriptContextHolder {

    private final long mContext;

    public JavaScriptContextHolder(long context) {
        mContext = context;
    }

    public long get() {
        return mContext;
    }
}
