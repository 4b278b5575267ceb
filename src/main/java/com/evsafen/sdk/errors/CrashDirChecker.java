/*
 * Every 100 seconds, scans the crash cache directory given by BcpFile and hands each file in it to
 * CrashSendService for upload. The service ignores a path it already has queued, so scanning an
 * unsent file again does not add it twice. start must be called first, because run reads the app
 * it stores.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.evsafen.sdk.errors.support.BcpFile;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CrashDirChecker extends TimerTask {

    private static final String TAG = "CrashDirChecker";

    private static final CrashDirChecker INSTANCE = new CrashDirChecker();

    private Application app;

    private Timer timer;

    public static CrashDirChecker getInstance() {
        return INSTANCE;
    }

    public void start(Application app) {
        this.app = app;
        // A TimerTask cannot be scheduled again once its timer is cancelled, so each start
        // schedules a fresh task that delegates to this one instance.
        stop();
        timer = new Timer("CrashDirChecker");
        // The first run comes after 1 s and then every 100 s; java.util.Timer.schedule measures
        // each period from when the last run actually ran, so a slow scan pushes later ones back.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CrashDirChecker.this.run();
            }
        }, 1000, 100000);
    }

    @Override
    public void run() {
        Log.d(TAG, "定时检查崩溃逻辑");
        File crashDir = BcpFile.getCacheDir(app);
        String[] fileList = crashDir.list();
        // list returns null when the directory is missing or cannot be read, and then there is
        // nothing to send.
        if (fileList == null) return;
        for (String sendPath : fileList) {
            CrashSendService.sendToService(app, crashDir.getAbsolutePath() + "/" + sendPath);
        }
    }

    public void stop() {
        if (timer != null) timer.cancel();
    }
}
