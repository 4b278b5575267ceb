/*
 * Finishes one download that DownloadManager.enqueue started. On a good response it first counts
 * the attempt in the manager's retryCounts and saves that history. It then streams the body into
 * the per-URL partial file while reporting progress, moves the file to its target, checks the
 * optional MD5, and tells the listener of success or of a coded error. A 416 reply deletes the
 * partial file and reissues the download on the main thread through ResumeRunnable. Every path
 * ends by removing the URL key from the manager's shared activeUrls set, which lets the same URL
 * be downloaded again.
 */
package com.evsafen.sdk.network;

import android.text.TextUtils;

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Holds everything enqueue knew about the request, so the callback and a resumed retry can act
 * without asking the manager again.
 */
class DownloadCallback implements Callback {
    final DownloadManager manager;

    final int requestId;

    /**
     * MD5 of the URL, as computed in enqueue; it is the key in activeUrls and retryCounts and also
     * the partial file's name.
     */
    final String cacheKey;

    final File partialFile;

    final DownloadManager.DownloadListener2 listener;

    final File targetFile;

    /**
     * Count read from retryCounts when the request was queued; null when the URL had none, so the
     * first good response stores 1.
     */
    final Integer retryCount;

    final String md5;

    final boolean openPartial;

    /**
     * Bytes already in partialFile when a Range header was sent, else 0; both the running download
     * size and the total length start from it.
     */
    final long partialLength;

    final String url;

    DownloadCallback(DownloadManager manager, DownloadManager.DownloadListener2 listener, String cacheKey,
                     int requestId, File partialFile, String url, File targetFile, boolean openPartial, String md5,
                     Integer retryCount, long partialLength) {
        this.manager = manager;
        this.listener = listener;
        this.cacheKey = cacheKey;
        this.requestId = requestId;
        this.partialFile = partialFile;
        this.url = url;
        this.targetFile = targetFile;
        this.openPartial = openPartial;
        this.md5 = md5;
        this.retryCount = retryCount;
        this.partialLength = partialLength;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Called by OkHttp when no response arrived at all; the partial file is not touched, so a
        // later call can still resume from it.
        listener.onError(DownloadManager.ERROR_NETWORK_FAILURE, ThrowableFormatter.formatThrowable(e), e);

        synchronized (manager.activeUrls) {
            manager.activeUrls.remove(cacheKey);
        }
        LogManager.logKeyValue("DownloadTool",
                String.format("[ %s ] ERROR_DOWNLOAD_FAIL: %s", requestId, ThrowableFormatter.formatThrowable(e)));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogManager.logInfo("DownloadTool",
                String.format("[ %s ] Request success code=%s, contentLength=%s", requestId, response.code(),
                        response.body() == null ? -1 : response.body().contentLength()));

        // Any code outside 200-299 ends here; the key is released first so a new download of the
        // URL is not refused.
        if (!response.isSuccessful()) {
            synchronized (manager.activeUrls) {
                manager.activeUrls.remove(cacheKey);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("code:");
            sb.append(response);
            sb.append(", message:");
            sb.append(response.message());

            // 416: Range Not Satisfiable
            if (response.code() == 416) {
                FileUtil.forceDelete(partialFile);
                FileUtil.closeQuietly(response);

                WmonitorReporter.reportWarn("DownloadTool", "ErrorResponse416", response.message());
                HandlerUtil.getMainHandler().post(new ResumeRunnable(this));
                return;
            }

            listener.onError(DownloadManager.ERROR_RESPONSE_CODE, sb.toString(), null);
            FileUtil.closeQuietly(response);
            LogManager.logKeyValue("DownloadTool",
                    String.format("[ %s ] ERROR_RESPONSE_CODE: %s", requestId, sb.toString()));
            return;
        }

        // Counted only for successful responses; enqueue reports a URL once the stored count
        // passes 3, e.g. on the fifth enqueue after four counted responses.
        synchronized (manager.retryCounts) {
            manager.retryCounts.put(cacheKey, retryCount == null ? 1 : retryCount + 1);
        }

        // Writes the whole retryCounts snapshot to disk so the counts survive a restart.
        manager.saveHistory();

        FileOutputStream os = null;
        try {
            InputStream is = response.body().byteStream();
            // The total covers bytes already on disk plus this body, e.g. 4000 on disk and a
            // 6000-byte body give 10000. An unknown body length is -1, which with nothing on disk
            // makes the sum -1.
            long totalLength = partialLength + response.body().contentLength();

            if (totalLength == -1) {
                listener.onError(DownloadManager.ERROR_CHUNK_BODY, "Response unknown ContentLength: " + url, null);
                LogManager.logKeyValue("DownloadTool",
                        String.format("[ %s ] ERROR_CHUNK_BODY", requestId));
                return;
            }

            // Makes room in the partial folder for the bytes still to come, before any of them are
            // written.
            manager.trimPartialCache(totalLength - partialLength);

            // Appends only when openPartial is set and the server answered 206 Partial Content.
            os = new FileOutputStream(partialFile, openPartial && response.code() == 206);

            long downloadSize = partialLength;
            // reportSize counts 4% steps already reported. With 2500 of 10000 bytes on disk it
            // starts at 25 / 4 = 6, so the first read, already at 25% or more, reports at once,
            // and the next report needs 28%.
            int reportSize = (int)(1.0f * partialLength / totalLength * 100) / 4;
            final byte[] buffer = new byte[2048];

            while (true) {
                int read = is.read(buffer);
                if (read == -1) {
                    break;
                }

                os.write(buffer, 0, read);

                downloadSize += read;

                // At most one progress report per read; a read that jumps several 4% steps moves
                // reportSize by one only, so the following reads catch up.
                if ((int)(1.0f * downloadSize / totalLength * 100) >= 4 * reportSize) {
                    LogManager.logInfo("DownloadTool",
                            String.format("[ %s ] is downloading %s/100", requestId,
                                    (int)(1.0f * downloadSize / totalLength * 100)));
                    reportSize += 1;
                    listener.onProgress(downloadSize, totalLength);
                }
            }

            os.flush();

            // If the move fails, the listener gets ERROR_MOVE_FILE and onSuccess is not called.
            if (FileUtil.moveFile(partialFile, targetFile)) {
                // The MD5 is checked after the move; a file that fails the check is deleted from
                // targetFile.
                if (!TextUtils.isEmpty(md5) && !Md5Utils.verifyMd5(md5, targetFile)) {
                    // A null or empty md5 skips the check; a mismatch is reported with
                    // ERROR_COPY_FILE, the code documented for MD5 failure.
                    targetFile.delete();
                    listener.onError(DownloadManager.ERROR_COPY_FILE,
                            "move file failed: " + targetFile.getAbsolutePath(), null);
                    LogManager.logKeyValue("DownloadTool",
                            String.format("[ %s ] ERROR_COPY_FILE: %s", requestId, targetFile));
                    return;
                }

                listener.onSuccess(targetFile);
            } else {
                listener.onError(DownloadManager.ERROR_MOVE_FILE, "move file failed: " + targetFile.getAbsolutePath(),
                        null);
                LogManager.logKeyValue("DownloadTool",
                        String.format("[ %s ] ERROR_COPY_FILE: %s", requestId, targetFile));
            }
        } catch (IOException e) {
            // Any read or write error discards the partial file, so the next attempt sends no
            // Range header and starts from byte 0.
            if (partialFile.exists()) {
                boolean delete = partialFile.delete();
                LogManager.logKeyValue("DownloadTool",
                        String.format("[ %s ] ERROR_DELETE_PARTIAL_FILE: %s", requestId, delete));
            }

            listener.onError(DownloadManager.ERROR_DOWNLOAD_FILE, "download fail: " + url, e);
            LogManager.logKeyValue("DownloadTool",
                    String.format("[ %s ] ERROR_DOWNLOAD_FILE: %s", requestId, ThrowableFormatter.formatThrowable(e)));
        } finally {
            // Runs on every path of the try, including the unknown-length return and unchecked
            // exceptions, so the key is always released.
            synchronized (manager.activeUrls) {
                manager.activeUrls.remove(cacheKey);
            }

            // Closes the stream and the response; os is still null if the failure came before the
            // file was opened.
            FileUtil.closeQuietly(os, response);
        }
    }
}
