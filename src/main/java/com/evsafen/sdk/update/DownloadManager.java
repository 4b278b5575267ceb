/*
 * Process-wide singleton that starts downloads. Each download() call wraps the URL and path in a
 * request, creates a new DownloadTask and executes it with the URL and the app's external
 * Downloads directory as the target prefix.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadManager {
    private DownloadTask downloadTask;
    private Context context;
    private static DownloadManager instance;
    File downloadDir;

    private DownloadManager(Context context) {
        this.context = context;
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The first caller's context is kept for the life of the instance; contexts passed on later
     * calls are ignored.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }

        return instance;
    }

    public void download(String url, String path, boolean deleteOldApks, DownloadListener listener2) {
        NameUrlPair request = new NameUrlPair(url, path);

        downloadTask = new DownloadTask();
        downloadTask.setRequest(request, deleteOldApks);
        downloadTask.setListener(listener2);
        downloadTask.execute(url, getDownloadDirPath());
    }


    public String getDownloadDirPath() {
        // Falls back to "" when getExternalFilesDir returned null.
        String dir = downloadDir != null ? downloadDir + "/" : "";

        return dir;
    }
}
