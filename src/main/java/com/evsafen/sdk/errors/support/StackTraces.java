/*
 * Produces stack-trace text shaped like printStackTrace output. It shows the top throwable, then
 * its suppressed exceptions (API 19 and up), then every cause in the chain, each with its frames.
 * Suppressed exceptions and causes are all printed at one indent level, and the causes of
 * suppressed exceptions are not followed.
 */
package com.evsafen.sdk.errors.support;

import android.os.Build;

/**
 * Formats a throwable's stack trace, including suppressed exceptions and causes.
 */
public class StackTraces {

    public static String getStackTraceString(Throwable ex) {
        try {
            StringBuilder stacktrace = new StringBuilder();
            // The top throwable has no prefix and no extra indent.
            stacktrace.append(formatThrowable(ex, "", ""));
            stacktrace.append('\n');

            // Print suppressed exceptions, if any
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Throwable[] suppressed = ex.getSuppressed();
                if (suppressed != null) {
                    for (Throwable throwable : suppressed) {
                        stacktrace.append(formatThrowable(throwable, "Suppressed: ", "\t"));
                        stacktrace.append('\n');
                    }
                }
            }

            // Print cause, if any
            Throwable cause = ex;
            // Follows getCause until it returns null, so every level of the chain is printed one
            // after another.
            while (true) {
                cause = cause.getCause();
                if (cause == null) {
                    break;
                }
                stacktrace.append(formatThrowable(cause, "Caused by: ", "\t"));
                stacktrace.append('\n');
            }

            return stacktrace.toString();
        } catch (Throwable t) {
            return "getCrashStackError \noriginThrowable: " + ex.getMessage() + "\n"
                + "newThrowable: " + t.getMessage();
        }
    }

    /**
     * Writes a header of prefix, class name, a space and the message (a null message prints
     * "null"). Each frame follows as indent + "\tat " + element, so an indent of "\t" starts
     * frames with two tabs.
     */
    private static String formatThrowable(Throwable ex, String prefix, String indent) {
        StringBuilder stacktrace = new StringBuilder();
        stacktrace.append(prefix);
        stacktrace.append(ex.getClass().getName());
        stacktrace.append(' ');
        stacktrace.append(ex.getMessage());
        stacktrace.append('\n');

        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        if (stackTraceElements != null) {
            for (StackTraceElement element : stackTraceElements) {
                stacktrace.append(indent);
                stacktrace.append("\tat ");
                stacktrace.append(element.toString());
                stacktrace.append('\n');
            }
        }
        return stacktrace.toString();
    }
}
