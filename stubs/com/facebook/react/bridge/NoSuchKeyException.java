// Stand-in for React Native's NoSuchKeyException (0.63 fork): thrown when a bridge map lacks the key read.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String msg) {
        super(msg);
    }
}
