/*
 * Downloads a file over HTTP and stores it under the app's files directory, then reports the
 * stored file to a listener. download enqueues an asynchronous OkHttp call. On a network failure,
 * DownloadCallback schedules a fresh download call; on a successful response, it hands the body to
 * saveToFile. saveToFile streams the body into a temporary file and deletes and replaces the
 * target only once the whole body has been written. The listener hears only about such a
 * successful save; an unsuccessful HTTP status ends without any callback or retry.
 */
package com.evsafen.soupdater;

import android.content.Context;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class SoDownloader {
    private Context context;
    /**
     * Built from the shared client, with a PartialInterceptor added only for this downloader's
     * calls.
     */
    private OkHttpClient httpClient = OkHttpClientProvider.getClient()
            .newBuilder()
            .addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication()))
            .build();

    public SoDownloader(Context context) {
        this.context = context;
    }

    public void download(String url, String fileName, DownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("is-partical", "true")
                .build();

        // The call runs asynchronously, and its callbacks run on OkHttp's threads rather than the
        // caller's.
        httpClient.newCall(request).enqueue(new DownloadCallback(url, fileName, listener));
    }

    class DownloadCallback implements Callback {
        final String url;

        final String fileName;
        final DownloadListener listener;

        DownloadCallback(String url, String fileName, DownloadListener listener) {
            this.url = url;
            this.fileName = fileName;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // retry the download after 10 seconds
            HandlerUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    download(url, fileName, listener);
                }
            }, 10 * 1000);
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A non-2xx response neither retries nor notifies the listener.
            if (response.isSuccessful()) {
                File soFile = saveToFile(response, fileName);

                if (listener != null && soFile != null) {
                    listener.onDownloaded(soFile);
                }
            }
        }
    }

    final File saveToFile(Response response, String fileName) {
        BufferedSink sink = null;
        try {
            File file = new File(context.getFilesDir(), fileName);
            // Every download writes to this same temp name, and any leftover from an earlier
            // attempt is deleted first.
            File temp = new File(context.getFilesDir(), "so.temp");
            if (!temp.getParentFile().exists()) {
                temp.mkdirs();
            }

            if (temp.exists()) {
                temp.delete();
            }

            BufferedSource source = response.body().source();
            sink = Okio.buffer(Okio.sink(temp));
            sink.writeAll(source);
            sink.flush();

            if (file.exists()) {
                file.delete();
            }

            // If the rename fails, the caller gets null and no listener is called.
            if (temp.renameTo(file)) {
                return file;
            } else {
                return null;
            }
        } catch (IOException e) {
            LogManager.logError("", "", e);
        } finally {
            // Runs on success and failure alike, closing the response before the sink.
            try {
                response.close();
                LogManager.logDebug("so_update_info", "close response");
                if (sink != null) {
                    sink.close();
                }
            } catch (IOException ignored) {
                LogManager.logError("", "", ignored);
            }
        }

        return null;
    }

    public interface DownloadListener {
        void onDownloaded(File soFile);
    }
}
