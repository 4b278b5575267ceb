// Stand-in for React Native's JSApplicationCausedNativeException (0.63 fork): a native failure caused by what JS sent.
package com.facebook.react.bridge;

public class JSApplicationCausedNativeException extends RuntimeException {
    public JSApplicationCausedNativeException(String detailMessage) {
        super(detailMessage);
    }
}
