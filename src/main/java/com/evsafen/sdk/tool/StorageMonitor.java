package com.evsafen.sdk.tool;

import android.os.Environment;
import android.os.StatFs;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs free and total space of internal and external storage now and then every 30 minutes.
 */
public class StorageMonitor {
    private static final String TAG = "StorageMonitor";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long INTERVAL_MS = 30 * 60 * 1000;
    private static final StorageMonitor INSTANCE = new StorageMonitor();
    /**
     * Guarded by the synchronized start, so only one reporting loop ever runs.
     */
    private boolean started;

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // The first report runs right away on the worker handler.
        HandlerUtil.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                report();
                // Rescheduling happens after each report, so the 30 minutes count from the end of
                // the previous one.
                HandlerUtil.getWorkerHandler().postDelayed(this, INTERVAL_MS);
            }
        });
    }

    private void report() {
        try {
            JSONObject detail = new JSONObject();
            putSpace(detail, "internal", ApplicationUtil.getContext().getFilesDir());
            // External space is reported only while that storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                putSpace(detail, "external", ApplicationUtil.getContext().getExternalFilesDir(null));
            }
            JSONObject entry = new JSONObject();
            entry.put("entry_key", "storage_monitor");
            entry.put("entry_detail", detail);
            LogManager.logJson(entry);
        } catch (Exception e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    private static void putSpace(JSONObject json, String prefix, File dir) throws JSONException {
        // getExternalFilesDir can return null, and the key pair is then left out.
        if (dir == null) {
            return;
        }
        StatFs stat = new StatFs(dir.getPath());
        // getAvailableBytes counts only the space available to this app.
        json.put(prefix + "_free", stat.getAvailableBytes());
        json.put(prefix + "_total", stat.getTotalBytes());
    }
}
