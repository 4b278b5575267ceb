/*
 * Bridges native crashes into the Java crash pipeline. The class loads the native library named
 * breakpad once, when it is initialised. handleNativeCrash takes the native stack text and the
 * name of the crashing thread. It gathers that thread's Java stack, device info from
 * CrashInfoManager, a thread dump and logcat output, and hands them to
 * CrashSendService.reportCrash, which saves the report and queues it. Only the first native crash
 * in a process is reported; later calls are logged and dropped.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.errors.support.StackTraces;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@GeneratedAnnotation
public class CrashHandler {

    /**
     * Set by the first handleNativeCrash call and never reset, so at most one native crash is
     * reported per process.
     */
    private static final AtomicBoolean sent = new AtomicBoolean(false);

    static {
        PerformanceTrace.beginSection("breakpadLoadSo");
        try {
            System.loadLibrary("breakpad");
        } catch (Throwable e) {
            // A load failure is only logged, so the class still initialises; the native methods
            // would then fail when they are called.
            Log.i("native_crash", "load breakpad fail..", e);
        } finally {
            PerformanceTrace.endSection();
        }
    }

    public native void initBreakPad(String corePath);

    public native static KeyStore getKeyStore();

    public native static void testNativeCrash();

    // Names reported by native code may be cut to 15 characters, so longer names are matched by prefix or suffix.
    private static boolean equals(String threadShortName, String threadName) {
        // Worked cases: a short name "worker" matches only "worker". A 15-character short name
        // matches the main thread when the app's package name ends with it. Against a name that
        // contains '@' it must be a prefix, and against a dotted name it must be a suffix. A real
        // name under 15 characters cannot match a short name that long.
        if (threadName == null || threadShortName == null)
            return false;

        if (threadShortName.length() < 15)
            return threadShortName.equals(threadName);

        if (threadName.equals("main"))
            return BuglyInitHelper.application.getPackageName().endsWith(threadShortName);

        if (threadName.length() < 15)
            return false;
        if (threadName.contains("@")) {
            return threadName.startsWith(threadShortName);
        }
        if (threadName.contains(".")) {
            return threadName.endsWith(threadShortName);
        }
        return threadName.startsWith(threadShortName);
    }

    public static void handleNativeCrash(String nativeStack, String crashThreadName) {
        // compareAndSet checks and claims in one atomic step, so two threads crashing at once
        // cannot both report.
        if (!sent.compareAndSet(false, true)) {
            Log.e("handleNativeCrash", "ignore_repeat_crash:" + nativeStack + " threadName:" + crashThreadName);
            return;
        }
        try {
            final Application app = BuglyInitHelper.application;
            final StackTraceElement[] finalCurrentStack;
            Thread finalCrashThread;
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            Thread crashThread = null;
            StackTraceElement[] crashStack = null;
            // Takes the first thread whose name matches; if none matches, crashThread and
            // crashStack stay null and the report carries no Java stack.
            for (Map.Entry<Thread, StackTraceElement[]> entry : all.entrySet()) {
                if (equals(crashThreadName, entry.getKey().getName())) {
                    crashThread = entry.getKey();
                    crashStack = entry.getValue();
                    break;
                }
            }
            finalCrashThread = crashThread;
            finalCurrentStack = crashStack;
            // The anonymous Throwable only carries the matched thread's stack into
            // buildCrashInfoWithListeners; it is never thrown.
            Map<String, String> params = CrashInfoManager.buildCrashInfoWithListeners(finalCrashThread, new Throwable("Native Crash") {
                @Override
                public StackTraceElement[] getStackTrace() {
                    return finalCurrentStack;
                }
            }, app);
            String crashType = "3";
            String crashThreadInfo = CrashInfoManager.getThreadStackDump();
            // A dump longer than 81920 chars (80 KiB) is replaced whole by a short marker rather
            // than cut.
            if (crashThreadInfo.length() > 80 * 1024)
                crashThreadInfo = "over 81920";
            params.put("crashType", crashType);
            // Page history is taken out of params so that it travels as its own argument instead
            // of inside the params JSON.
            String pageJson = params.remove("_pageHistory");
            CrashSendService.reportCrash(app,
                    params,
                    nativeStack,
                    CrashInfoManager.execCommand("logcat -d -v threadtime -b main", 1000L, 20 * 1024),
                    CrashInfoManager.execCommand("logcat -d -v threadtime -b events", 1000L, 5 * 1024),
                    pageJson,
                    crashThreadInfo
            );
        } catch (Throwable e) {
            Log.e("CrashHandler", StackTraces.getStackTraceString(e));
        }
    }
}
