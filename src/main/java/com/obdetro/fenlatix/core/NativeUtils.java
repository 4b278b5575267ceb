/*
 * Loads a native library at class initialization inside a trace section, and declares one native
 * method that takes three paths and returns a String.
 */
package com.obdetro.fenlatix.core;

import com.evsafen.perf.trace.PerformanceTrace;

class NativeUtils {
    static {
        PerformanceTrace.beginSection("");
        System.loadLibrary("");
        PerformanceTrace.endSection();
    }

    public static native String patchPackage(String packagePath, String patchPath, String outputPath);
}
