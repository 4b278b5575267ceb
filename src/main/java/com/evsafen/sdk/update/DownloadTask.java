/*
 * Downloads one file over HTTP on an AsyncTask background thread. The URL and a directory prefix
 * arrive as execute() arguments, while the request and the old-APK cleanup flag must be supplied
 * through setRequest beforehand. The body streams into a temporary file, and progress goes through
 * publishProgress to the listener on the UI thread. The file is then renamed and the outcome is
 * reported through onFinished.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_FAILED = -1;

    /**
     * Static, so it is shared by all instances; onPostExecute sets it to STATUS_FINISHED or
     * STATUS_FAILED.
     */
    private static int status;

    private DownloadListener listener2;

    private NameUrlPair request;

    private Context context;



    private String url;

    private String savedPath;

    String TAG = "DownloadTask";
    private boolean deleteOldApks = false;

    public DownloadListener getListener() {
        return listener2;
    }

    public void setListener(DownloadListener listener2) {
        this.listener2 = listener2;
    }

    /**
     * Returns early while the shared status equals STATUS_RUNNING. Otherwise it copies this task's
     * request, flag and listener into a fresh task, because an AsyncTask instance can execute only
     * once.
     */
    public void executeIfIdle(String url, String dir) {
        if (status == STATUS_RUNNING) {
            return;
        }

        DownloadTask task = new DownloadTask();
        task.setRequest(request, deleteOldApks);
        task.setListener(listener2);
        task.execute(url, dir);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean r = false;

        String remoteUrl = params[0];


        // The file name is the request's getUrl() value with a trailing .apk turned into .tmp.
        String targetName = toTempName( request.getUrl() ) ;

        String targetPath = params[1] + targetName;

        InputStream is = null;
        FileOutputStream fos = null;

        File apkFile = null;

        try {
            apkFile = new File(targetPath);
            File parentFile = apkFile.getParentFile();
            if (parentFile == null) {
                LogManager.logKeyValue(TAG, "Cannot create path: " + targetPath);
                return r;
            }
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                LogManager.logKeyValue(TAG, "Cannot create path: " + parentFile.getPath());
                return r;
            }
            // Deletes every file in the target directory whose name ends in .apk in any letter
            // case. Each deletion is logged as result:name, for example "true:old.apk".
            if(deleteOldApks && parentFile.listFiles() != null) {
                StringBuilder sb = new StringBuilder();
                for(File file : parentFile.listFiles()) {
                    if(file.getName().toLowerCase().endsWith(".apk")) {
                        sb.append("\n").append(file.delete()).append(":").append(file.getName());
                    }
                }
                if(sb.length() > 0) {
                    LogManager.logKeyValue(TAG, "delete apk file:" + sb.toString());
                }
            }

            fos = new FileOutputStream(apkFile);
            HttpURLConnection connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogManager.logKeyValue(TAG, "Access " + remoteUrl + " failed. Code:" + connection.getResponseCode());
                return r;
            }
            int length = connection.getContentLength();

            LogManager.logDebug(TAG, "get length" + length);
            is = connection.getInputStream();

            byte[] buf = new byte[1024];
            int read;
            int total = 0;
            int count = 0;
            while ((read = is.read(buf)) != -1) {
                fos.write(buf, 0, read);
                total += read;
                // With a length of 100000, the first 1024-byte chunk gives 1 >= 0, so it publishes
                // and count becomes 1. The chunks at 2 and 3 percent are skipped, and 4096 bytes
                // give 4 >= 4, which publishes again. A length of -1 makes the ratio negative, so
                // nothing is published.
                int progress = (int) (1.0f * total / length * 100);
                // publish roughly every 4 percent, starting with the first chunk
                if (progress >= count * 4) {
                    count ++;
                    LogManager.logInfo(TAG, "publish got progress:" + progress + " loaded:" + total + " total:" + length);
                    // The values reach onProgressUpdate as [bytes loaded, content length].
                    publishProgress(total, length);
                }
            }
            fos.flush();
            r = true;

            LogManager.logDebug(TAG, "Succeed to save to " + targetPath);

            // savedPath stays null unless the copy completes, so a failed run reports null to
            // onFinished.
            savedPath = targetPath + request.getUrl();

            apkFile.renameTo ( new File( savedPath) ) ;

        } catch (IOException e) {
            LogManager.logKeyValue(TAG, "Download app failed: " + e.getMessage());
        } finally {
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                LogManager.logKeyValue(TAG, "Download app failed: " + e.getMessage());
            }
        }

        return r;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener2 != null) {
            listener2.onProgress(values);
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the UI thread after doInBackground; any early return or caught IOException there
        // arrives as false.
        if (aBoolean) {
            status = STATUS_FINISHED;
            LogManager.logDebug(TAG, "Download over.");
        } else {
            status = STATUS_FAILED;
        }

        if (listener2 != null) {
            listener2.onFinished(savedPath, status);
        }
    }

    public void setRequest(NameUrlPair url, boolean deleteOldApks) {
        request = url;
        this.deleteOldApks = deleteOldApks;
    }

    /**
     * Only a lower-case .apk suffix is replaced: "app.apk" becomes "app.tmp", while "app.APK" is
     * returned unchanged.
     */
    private String toTempName(@NonNull String source ) {
        String r_ = source ;
        if( source.endsWith( ".apk" ) ) {
            r_ = source.substring(0, source.length() - 4 ) + ".tmp";
        }
        return r_ ;
    }
}
