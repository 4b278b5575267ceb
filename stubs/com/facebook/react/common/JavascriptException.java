// Stand-in for React Native's JavascriptException (0.63 fork): an error reported as a JS exception.
package com.facebook.react.common;

public class JavascriptException extends RuntimeException {
    public JavascriptException(String jsStackTrace) {
        super(jsStackTrace);
    }
}
