/*
 * Formats a throwable as text. Its own block comes first, then one block per suppressed exception
 * of the top throwable (API 19 and later), then one block per cause down the chain. Each block has
 * the class name, a space, the message ("null" when there is none) and one "at" line per frame.
 * Suppressed and cause blocks are tagged and indented one more tab, and each block is followed by
 * a blank line.
 */
package com.evsafen.sdk.errors;

import android.os.Build;

/**
 * 处理后 format :
 * Throwable
 * Suppressed:
 * Throwable2
 * Suppressed3
 * Cause
 * Cause2
 * Cause3
 */
public class ThrowableFormatter {

    public static String formatThrowable(Throwable throwable) {
        StringBuilder format = new StringBuilder();
        format.append(formatThrowableBlock(throwable, "", ""));
        format.append('\n');
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Throwable[] suppressed = throwable.getSuppressed();
            if (suppressed != null) {
                for (Throwable s : suppressed) {
                    format.append(formatThrowableBlock(s, "Suppressed: ", "\t"));
                    format.append('\n');
                }
            }
        }
        // Walks the cause chain; suppressed exceptions of the causes are not printed.
        while ((throwable = throwable.getCause()) != null) {
            format.append(formatThrowableBlock(throwable, "Caused by: ", "\t"));
            format.append('\n');
        }
        return format.toString();
    }

    private static String formatThrowableBlock(Throwable throwable, String tag, String prefix) {
        StringBuilder format = new StringBuilder();
        format.append(tag);
        format.append(throwable.getClass().getName());
        format.append(' ');
        format.append(throwable.getMessage());
        format.append('\n');
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace != null) {
            for (StackTraceElement e : stackTrace) {
                format.append(prefix);
                format.append("\tat ");
                format.append(e.toString());
                format.append('\n');
            }
        }
        return format.toString();
    }
}
