// Stand-in for React Native's debug Printer (0.63 fork): receives the bridge's debug log lines.
package com.facebook.debug.holder;

import com.facebook.debug.debugoverlay.model.DebugOverlayTag;

public interface Printer {
    void logMessage(DebugOverlayTag tag, String message, Object... args);

    void logMessage(DebugOverlayTag tag, String message);

    boolean shouldDisplayLogMessage(DebugOverlayTag tag);
}
