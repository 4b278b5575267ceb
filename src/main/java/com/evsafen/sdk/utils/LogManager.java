package com.evsafen.sdk.utils;

import com.evsafen.network.ExceptionUtils;

/**
 * The app's logging facade: the static members of LogFacade (one replaceable printer,
 * DefaultLogPrinter until setPrinter) plus the short forms its callers use.
 */
public class LogManager extends LogFacade {

    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void detail(String tag, String msg) {
        logVerbose(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        logError(tag, msg, tr);
    }

    public static void logException(Throwable tr) {
        // The tag is the exception's simple class name. A null message becomes "null".
        logError(tr.getClass().getSimpleName(), String.valueOf(tr.getMessage()), tr);
    }

    /**
     * The printers' report path needs a throwable; this one carries the caller's stack.
     */
    public static void logReport(String tag, String msg) {
        // The new Throwable's stack starts here, so it shows who called logReport.
        logReport(tag, msg, new Throwable(msg));
    }

    public static void logKeyValue(String key, String value, Throwable tr) {
        // The stack trace is appended to the value after a newline.
        logKeyValue(key, value + "\n" + ExceptionUtils.getStackTraceString(tr));
    }

    public static void logMessage(String tag, String msg) {
        // Tag and message are joined with no separator, so ("A", "b") gives "Ab".
        logMessage(tag + msg);
    }
}
