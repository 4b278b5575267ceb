// Stand-in for React Native's ReadableMapKeySetIterator (0.63 fork): iterates a bridge map's keys.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
