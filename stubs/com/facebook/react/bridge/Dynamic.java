// Stand-in for React Native's Dynamic (0.63 fork): a bridge value of a type known only when it is read.
package com.facebook.react.bridge;

public interface Dynamic {
    ReadableType getType();

    boolean isNull();

    boolean asBoolean();

    double asDouble();

    int asInt();

    String asString();

    ReadableArray asArray();

    ReadableMap asMap();
}
