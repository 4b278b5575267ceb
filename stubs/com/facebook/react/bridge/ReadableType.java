// Stand-in for React Native's ReadableType (0.63 fork): the value types a bridge map/array holds.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
