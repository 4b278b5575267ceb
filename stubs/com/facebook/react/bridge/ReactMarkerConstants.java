// Stand-in for React Native's ReactMarkerConstants (0.63 fork): names of performance markers.
package com.facebook.react.bridge;

public enum ReactMarkerConstants {
    BUILD_REACT_INSTANCE_MANAGER_START,
    BUILD_REACT_INSTANCE_MANAGER_END,
}
