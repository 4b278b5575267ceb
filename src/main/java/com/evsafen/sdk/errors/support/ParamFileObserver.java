/*
 * Watches a path for files closed after writing. On each such event it re-reads the progress
 * parameters through CrashInfoManager and applies every key/value pair as an override in
 * GlobalEnv.
 */
package com.evsafen.sdk.errors.support;

import android.app.Application;
import android.os.FileObserver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.CrashInfoManager;

import java.util.Map;

public class ParamFileObserver extends FileObserver {
    private static final String TAG = "ParamFileObserver";
    private Application application;

    public ParamFileObserver(String path, Application application) {
        super(path, FileObserver.CLOSE_WRITE);
        this.application = application;
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        Log.d(TAG, "path:" + path + " event:" + event);
        // Each event starts its own thread, so reading and overriding happen off the observer's
        // event thread. Writes that come close together can run overlapping threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (event == FileObserver.CLOSE_WRITE) {
                    Map<String, String> properties = CrashInfoManager.readProgressParams(application);
                    for (Map.Entry<String, String> entry : properties.entrySet()) {
                        GlobalEnv.overrideEnvironment(entry.getKey(), entry.getValue());
                    }
                }
            }
        }).start();
    }
}
