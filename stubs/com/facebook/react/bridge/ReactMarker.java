// Stand-in for React Native's ReactMarker (0.63 fork): performance markers; nobody listens to them here.
package com.facebook.react.bridge;

public class ReactMarker {

    public static void logMarker(ReactMarkerConstants name) {
    }
}
