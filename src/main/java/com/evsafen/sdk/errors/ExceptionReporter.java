/*
 * Acts as the app's default handler for uncaught Java exceptions and can also switch on native
 * crash capture. init stores the Application, optionally starts native capture in the shared crash
 * cache directory, and optionally puts itself in front of the previous default handler. When a
 * thread dies, it builds crash info through CrashInfoManager and its listeners. It then adds a
 * thread dump, page history and logcat output and hands everything to CrashSendService. Last, it
 * always passes the exception on to the saved previous handler.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.errors.support.BcpFile;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    public final static String LOG_TAG = "EvsafenUncaught";

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static ExceptionReporter INSTANCE = new ExceptionReporter();
    /**
     * Set only when init runs with javaCrash; it is called last, so the platform's usual crash
     * behaviour still happens after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Application application;

    private ExceptionReporter() {

    }

    public static ExceptionReporter getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The first crash sets the flag and the flag is never cleared, so each process sends at
        // most one report. Any later crash, including one thrown while reporting, is only logged.
        if (!handlingCrash.compareAndSet(false, true)) {
            Log.e(LOG_TAG, "ignore_repeat_crash", throwable);
            return;
        }

        try {
            Map<String, String> crashInfo = CrashInfoManager.buildCrashInfoWithListeners(thread, throwable, application);
            sendCrashReport(crashInfo);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error while save log", e);
        } finally {
            // Runs even when collecting or sending fails, so the previous handler is never
            // skipped.
            try {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error invoke parent ExceptionHandler", e);
            }
        }
    }

    /**
     * Call before any crash happens, because uncaughtException and sendCrashReport read the stored
     * application.
     */
    public void init(Application application, boolean nativeCrash, boolean javaCrash) {
        this.application = application;
        if (nativeCrash) {
            CrashHandler crashHandler = new CrashHandler();
            crashHandler.initBreakPad(BcpFile.getCacheDir(application).getAbsolutePath());
        }

        if (javaCrash) {
            // The current default is saved before it is replaced, so that it can be chained to.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    private void sendCrashReport(Map<String, String> crashInfo) throws JsonProcessingException {
        String crashStack = CrashInfoManager.getThreadStackDump();
        // 1024 * 80 = 81,920 characters; a longer dump is sent as null rather than cut short.
        if (crashStack.length() > 1024 * 80) {
            // Just drop crash stack if more than 80K characters
            crashStack = null;
        }
        // Removed from the map so that page history travels as its own argument and not as a crash
        // field.
        String pageHistory = crashInfo.remove("_pageHistory");
        Log.e(LOG_TAG, "Start send and save the crash file.");

        // dump logcat
        String androidLogcat = CrashInfoManager.execCommand("logcat -d -v threadtime -b main", 1000, 20480);
        String androidEvent = CrashInfoManager.execCommand("logcat -d -v threadtime -b events", 1000, 5 * 1024);

        CrashSendService.reportCrash(application, crashInfo, null, androidLogcat, androidEvent, pageHistory, crashStack);
    }

    /**
     * Static and shared by all threads, so concurrent crashes compete for one report.
     */
    private final static AtomicBoolean handlingCrash = new AtomicBoolean(false);
}
