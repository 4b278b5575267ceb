package com.obdetro.react.views.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * Hands downloads started in web views to the system DownloadManager, saved under Downloads with
 * the name the server suggests.
 */
public class DownloadHandler {

    private static final String TAG = "DownloadHandler";
    /**
     * One handler for the whole process; it keeps no per-download state.
     */
    private static final DownloadHandler INSTANCE = new DownloadHandler();

    public static DownloadHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns whether the download was queued; URLs the DownloadManager cannot fetch (e.g. blob:)
     * return false.
     */
    public boolean handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // DownloadManager.Request rejects URIs that are not http or https by throwing, and the
            // catch below turns that into false.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimetype)
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            Context context = ApplicationUtil.getContext();
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            LogManager.logDebug(TAG, "download " + fileName + " (" + contentLength + " bytes) from " + url);
            return true;
        } catch (RuntimeException e) {
            LogManager.logError(TAG, e.getMessage(), e);
            return false;
        }
    }
}
