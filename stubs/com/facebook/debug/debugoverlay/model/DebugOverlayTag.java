// Stand-in for React Native's DebugOverlayTag (0.63 fork): the kind of a debug log line.
package com.facebook.debug.debugoverlay.model;

public class DebugOverlayTag {
    public final String name;

    public DebugOverlayTag(String name) {
        this.name = name;
    }
}
