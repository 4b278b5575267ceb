/*
 * Runs file downloads over the shared OkHttp client as a process-wide singleton, whose state
 * DownloadCallback reads and changes. enqueue turns a URL into its MD5 key, refuses a key that is
 * still in activeUrls, and picks the partial file named by that key under the temporary folder.
 * When asked, it adds a Range header to resume that file, then hands the rest to a
 * DownloadCallback. Per-URL counts of successful responses live in a 30-entry LruCache that the
 * callback bumps and saveHistory writes to a serialized file, which the constructor reads back.
 * trimPartialCache keeps the temporary folder under 100 MiB by deleting the oldest files that are
 * not being downloaded.
 */
package com.evsafen.sdk.network;

import android.app.Application;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Request;

public class DownloadManager {

    private static final String LOG_TAG = "DownloadTool";

    /** 创建缓存文件夹失败 */
    public static final int ERROR_CREATE_FOLDER = 2;
    /** 网络请求失败 */
    public static final int ERROR_NETWORK_FAILURE = 3;
    /** 返回码错误 */
    public static final int ERROR_RESPONSE_CODE = 4;
    /** 下载失败 */
    public static final int ERROR_DOWNLOAD_FILE = 5;
    /** 没有获取到ContentLength, 可能是chunk */
    public static final int ERROR_CHUNK_BODY = 6;
    /** MD5 校验失败 */
    public static final int ERROR_COPY_FILE = 7;
    /** 移动文件失败 */
    public static final int ERROR_MOVE_FILE = 8;
    /* 参数错误 */
    public static final int ERROR_ILLEGAL_PARAMS = 9;

    /** 你正在下载文件 */
    public static final int ERROR_ALREADY_DOWNLOADING = 10;

    /**
     * Errors raised inside enqueue reach the listener on the caller's thread, while those from the
     * response arrive on OkHttp's callback thread.
     */
    public static abstract class DownloadListener2 {
        public void onProgress(long downloadSize, long totalSize) {
            // Default no-op
        }

        public abstract void onSuccess(File file);

        public abstract void onError(int errorCode, String message, @Nullable Exception exception);
    }

    /**
     * volatile, so the double-checked locking in getInstance cannot hand out a partly built
     * instance.
     */
    private static volatile DownloadManager instance;

    /**
     * Holds partial files named by URL MD5; it sits in the external files directory, or in
     * internal storage when external storage is unavailable.
     */
    private File partialDir;

    /**
     * Serialized map of retryCounts, always kept in internal storage.
     */
    private File historyFile;

    // 正在下载的url (md5)
    Set<String> activeUrls;

    // 重复下载计数
    LruCache<String, Integer> retryCounts;

    // 请求计数器, 仅用于日志
    private AtomicInteger requestCounter;

    /**
     * Does disk work and throws IllegalStateException when the temporary folder cannot be used, so
     * the first getInstance call can fail.
     */
    private DownloadManager() {
        Application application = ApplicationUtil.getApplication();

        File externalFilesDir = application.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = application.getFilesDir();
        }

        partialDir = new File(externalFilesDir, "partial");

        // A plain file named partial is removed so the folder can take its place.
        if (partialDir.exists() && !partialDir.isDirectory()) {
            if (!partialDir.delete()) {
                throw new IllegalStateException(
                        "Temporary download location already exist and cannot delete: " + partialDir.getAbsolutePath());
            }
        }

        if (!partialDir.exists()) {
            if (!partialDir.mkdirs()) {
                throw new IllegalStateException("Cannot create download temporary folder" + partialDir.getAbsolutePath());
            }
        }

        LogManager.logInfo(LOG_TAG, "Partial temp download dictionary: " + partialDir.getAbsolutePath());

        historyFile = new File(application.getFilesDir(), "download-history");
        activeUrls = new HashSet<>(10);
        retryCounts = new LruCache<>(30);
        requestCounter = new AtomicInteger(0);

        ObjectInputStream ois = null;
        Map<String, Integer> history = null;
        try {
            // A missing or unreadable file, or one holding something other than a Map, leaves
            // retryCounts empty; the stored values are taken as Integer without a check.
            ois = new ObjectInputStream(new FileInputStream(historyFile));
            Object obj = ois.readObject();
            if (obj != null && obj instanceof Map) {
                history = (Map<String, Integer>)obj;
            }
        } catch (IOException e) {
            // ignore cached
        } catch (ClassNotFoundException e) {
            // ignore cached
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }
        if (history != null) {
            LogManager
                    .logInfo(LOG_TAG, String.format("Read LRU %s history from local storage: %s", history.size(), history));
            List<String> kv = new ArrayList<>(history.keySet());
            // With more than 30 stored keys, the ones put first are evicted by the LruCache limit.
            for (int i = kv.size() - 1; i >= 0; i--) {
                String key = kv.get(i);
                retryCounts.put(key, history.get(key));
            }
        } else {
            LogManager.logInfo(LOG_TAG, "Cannot find history from local storage");
        }
    }

    /**
     * Same as enqueue, but the Call that enqueue returns is discarded.
     */
    public void download(String url, File targetFile, @NonNull DownloadListener2 listener,
                         boolean openPartial, @Nullable String md5) {
        enqueue(url, targetFile, listener, openPartial, md5);
    }

    /**
     * The lock is taken only while instance is still null; later calls return without
     * synchronizing.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized on the manager, so two callbacks finishing together do not write historyFile at
     * once. Write errors are ignored, and the constructor treats an unreadable file as no history.
     */
    synchronized final void saveHistory() {
        Map<String, Integer> map = retryCounts.snapshot();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(historyFile));
            oos.writeUnshared(map);
            oos.flush();
        } catch (IOException e) {
            // ignore
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Defaults to no resume and no MD5 check.
     */
    public void download(String url, File targetFile, @NonNull DownloadListener2 listener) {
        download(url, targetFile, listener, false);
    }

    public void download(String url, File targetFile, @NonNull DownloadListener2 listener,
                         boolean openPartial) {
        download(url, targetFile, listener, openPartial, null);
    }

    /**
     * Returns the started Call, or null when the request is refused before reaching the network;
     * every null return has already reported an error to the listener.
     */
    public Call enqueue(String url, File targetFile, @NonNull DownloadListener2 listener,
                        boolean openPartial, @Nullable String md5) {
        int requestId = requestCounter.incrementAndGet();

        LogManager.logInfo(LOG_TAG, String
                .format("[ %s ] url=%s targetFile=%s openPartial=%s md5=%s", requestId, url, targetFile, openPartial, md5));

        // With no listener there is nowhere to report an error, so this throws instead.
        if (listener == null) {
            throw new IllegalStateException("DownloadListener cannot be null! downloadUrl = " + url);
        }

        // An empty URL or a null target is reported as ERROR_ILLEGAL_PARAMS; TextUtils.isEmpty
        // lets a URL made of spaces through.
        if (!TextUtils.isEmpty(url) && targetFile != null) {
            String urlMd5 = Md5Utils.md5String(url);
            Integer retryCount = retryCounts.get(urlMd5);

            // Only logged and reported; the download still goes ahead. For example, a stored count
            // of 4 triggers the report.
            if (retryCount != null && retryCount > 3) {
                WmonitorReporter.reportException(LOG_TAG, "RepeatDownload", url + ": " + retryCount);
                LogManager.logWarn(LOG_TAG, String.format("[ %s ] ERROR_REPEAT_DOWNLOAD: %s", requestId, retryCount));
            }

            // The check and the add happen under one lock, so of two calls for the same URL only
            // the first proceeds. The key stays until DownloadCallback or the folder-failure
            // branch below removes it.
            synchronized (activeUrls) {
                if (activeUrls.contains(urlMd5)) {
                    LogManager.logKeyValue(LOG_TAG, String.format("[ %s ] ERROR_IS_DOWNLOADING", requestId));
                    listener.onError(ERROR_ALREADY_DOWNLOADING, "You are downloading " + url, null);
                    LogManager.logDebug(LOG_TAG, "You have started download the url: " + url);
                    return null;
                }

                activeUrls.add(urlMd5);
            }

            // getParentFile is null for a bare file name, which fails the check below.
            final File targetDir = targetFile.getParentFile();
            // If the target folder cannot be created, the URL is removed from activeUrls again and
            // the call fails with ERROR_CREATE_FOLDER.
            if (targetDir != null && (targetDir.exists() || targetDir.mkdirs())) {
                // The folder made in the constructor may have been deleted since; the key is
                // released before throwing so the URL is not locked out.
                if (!partialDir.exists()) {
                    if (!partialDir.mkdirs()) {
                        synchronized (activeUrls) {
                            activeUrls.remove(urlMd5);
                        }
                        throw new IllegalStateException(
                                "Cannot create download temporary folder" + partialDir.getAbsolutePath());
                    }
                }

                // Named by the URL hash alone, so a later call for the same URL finds the same
                // partial file whatever its target.
                final File partialFile = new File(partialDir, urlMd5);
                boolean partialExists = partialFile.isFile();
                long partialLength = 0;

                Request.Builder builder = new Request.Builder();

                // Without openPartial, an existing file gets no Range header and is overwritten,
                // since DownloadCallback appends only when openPartial is set. For example, 5000
                // bytes on disk give Range: bytes=5000-.
                if (partialExists && openPartial) {
                    partialLength = partialFile.length();
                    builder = builder.addHeader("Range", "bytes=" + partialLength + "-");
                    LogManager.logKeyValue(LOG_TAG,
                            String.format("[ %s ] Hit partial file. Length=%s", requestId, partialLength));
                }

                Request request = builder.url(url).build();
                LogManager.logInfo(LOG_TAG, String.format("[ %s ] Start download %s to %s", requestId, url, partialFile));

                // The callback gets retryCount as read above, before this request changes it.
                Call call = OkHttpClientProvider.getClient().newCall(request);
                call.enqueue(//
                        new DownloadCallback(DownloadManager.this, listener, urlMd5, requestId, partialFile, url, targetFile,
                                openPartial, md5, retryCount, partialLength));
                return call;
            } else {
                LogManager.logKeyValue(LOG_TAG, String.format("[ %s ] ERROR_CREATE_FILE_FOLDER: %s", requestId, targetDir));
                synchronized (activeUrls) {
                    activeUrls.remove(urlMd5);
                }
                listener.onError(ERROR_CREATE_FOLDER,
                        "Cannot create folder for file " + (targetDir != null ? targetDir.getAbsolutePath() : null),
                        null);
            }
        } else {
            LogManager.logKeyValue(LOG_TAG, String.format("[ %s ] ERROR_ILLEGAL_PARAMS", requestId));
            listener.onError(ERROR_ILLEGAL_PARAMS, "Url can not be null or empty!!", null);
            return null;
        }

        // Reached only after the ERROR_CREATE_FOLDER branch.
        return null;
    }

    /**
     * needLength is the byte count still to be written. Files go oldest first by lastModified
     * while folder size plus needLength stays at or above 104857600 bytes. For example, 90 MiB on
     * disk and a 20 MiB body make 110 MiB, so old files are removed until the total drops below
     * the limit or the list runs out.
     */
    final void trimPartialCache(long needLength) {
        long total = 0;
        try {
            // If the size cannot be measured, total stays 0 and nothing is deleted.
            total = FileUtil.getFolderSize(partialDir) + needLength;
        } catch (Exception e) {
            LogManager.logKeyValue(LOG_TAG, "get partial total length failed: "
                    + ThrowableFormatter.formatThrowable(e));
        }

        File[] files = partialDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        // Sort by time asc
        List<File> fileList = new ArrayList<>(Arrays.asList(files));
        Collections.sort(fileList, new Comparator<File>() {
            @Override public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        for (Iterator<File> it = fileList.iterator(); total >= 100 * 1024 * 1024 && it.hasNext();) {
            File old = it.next();
            LogManager.logDebug(LOG_TAG, "Clean download cache: " + old.getAbsolutePath());

            it.remove();
            // Files of downloads in progress are skipped and stay counted in total.
            if (activeUrls.contains(old.getName())) {
                continue;
            }

            long length = old.length();
            // A failed delete leaves total unchanged, and the loop moves on to the next file.
            if (FileUtil.forceDelete(old)) {
                total -= length;
            }
        }
    }
}
