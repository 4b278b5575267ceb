package com.obdetro.fenlatix.core;

import com.evsafen.sdk.utils.LogManager;

/**
 * Log wrapper that puts "QP>" in front of every tag.
 */
public class QpLog {

    public static void logDebug(String tag, String message) {
        // Debug messages are written through the error level of LogManager.
        LogManager.logError("QP>" + tag, message);
    }

    public static void logInfo(String tag, String message) {
        LogManager.logInfo("QP>" + tag, message);
    }

    public static void logError(String tag, String message) {
        // Errors are written twice: once at the error level via logDebug, and again through
        // logKeyValue.
        logDebug(tag, message);
        LogManager.logKeyValue("QP>" + tag, message);
    }
}
