// Stand-in for React Native's IllegalViewOperationException (0.63 fork, shared with the 0.30 layer): thrown for an unknown view tag or manager.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
    public IllegalViewOperationException(String msg) {
        super(msg);
    }
}
