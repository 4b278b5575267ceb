// Stand-in for React Native's UnexpectedNativeTypeException (0.63 fork): thrown when a bridge value is read as the wrong type.
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends RuntimeException {
    public UnexpectedNativeTypeException(String msg) {
        super(msg);
    }
}
