// Stand-in for React Native's ReactBridge (0.63 fork): loads the bridge's native library; the pure-Java bridge has none to load.
package com.facebook.react.bridge;

public class ReactBridge {

    public static void staticInit() {
    }
}
