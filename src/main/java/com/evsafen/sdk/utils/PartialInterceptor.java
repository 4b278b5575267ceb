/*
 * An OkHttp interceptor that resumes downloads into a local cache file. Requests that carry the
 * partial header are sent again through a separate client. If a file already exists under a name
 * built from the MD5 of the URL and an optional file-name header, the new request adds a Range
 * header for the bytes after its end. The response body is written to that file, and the caller
 * gets a new 200 response whose body reads the whole file. Calls marked as stoppable go into a
 * static list shared by every instance, and cancelAllCalls cancels and empties that list under a
 * shared lock.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

public class PartialInterceptor implements Interceptor {

    public static final String TAG = "PartialInterceptor";

    /**
     * Only the presence of is-partical and is-can-stop is checked. clear_need_times is parsed as
     * an age in milliseconds, and fileName is appended to the cache file name.
     */
    public static final String HEADER_IS_PARTIAL = "is-partical";
    public static final String HEADER_IS_CAN_STOP = "is-can-stop";
    public static final String HEADER_CLEAR_NEED_TIMES = "clear_need_times";
    public static final String HEADER_FILE_NAME = "fileName";

    /**
     * Every download file sits directly in this directory, which comes from getExternalCacheDir.
     */
    private final File cacheDir;
    /**
     * Partial downloads run through this client instead of chain.proceed, so later interceptors in
     * the caller's chain never see the request with the Range header.
     */
    private OkHttpClient httpClient;

    private static final Object LOCK = new Object();
    /**
     * Only calls with is-can-stop are added here. Entries are removed only when cancelAllCalls
     * clears the list.
     */
    private static List<Call> activeCalls = new ArrayList<>();

    class PartialException extends IOException {

        /**
         * Uses the message and cause of the wrapped exception, not the exception itself.
         */
        PartialException(Exception e) {
            super(e.getMessage(), e.getCause());
        }
    }

    public PartialInterceptor(Context context) {
        this.cacheDir = context.getExternalCacheDir();
        this.httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public PartialInterceptor(Context context, OkHttpClient client) {
        this.cacheDir = context.getExternalCacheDir();
        httpClient = client;
    }

    /**
     * Prunes the cache once at construction time, using the same millisecond age as
     * deleteExpiredFiles.
     */
    public PartialInterceptor(Context context, long expireTime) {
        this.cacheDir = context.getExternalCacheDir();
        httpClient = new OkHttpClient();
        deleteExpiredFiles(expireTime);
    }

    /**
     * Deletes each entry whose lastModified is at least time ms old. For example, 86400000 removes
     * files untouched for a day, and 0 removes every file not stamped in the future. Returns early
     * when the directory can't be listed or is empty.
     */
    private void deleteExpiredFiles(long time) {
        LogManager.logKeyValue(TAG, "time = " + time);
        File[] files = this.cacheDir.listFiles();
        long currentTime = System.currentTimeMillis();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            long lastModifieldTime = file.lastModified();
            if (currentTime - lastModifieldTime >= time) {
                boolean result = file.delete();
                LogManager.logKeyValue(TAG, "长时间文件没有修改进行删除" + "fileName:" + file.getName() + "curTime:" + currentTime
                        + " lastModified:" + lastModifieldTime + "结果:" + result);
            }
        }
    }

    private static void addActiveCall(Call call) {
        LogManager.logKeyValue(TAG, "添加一个下载流");
        synchronized (LOCK) {
            activeCalls.add(call);
        }
    }

    /**
     * Cancelling makes any call still blocked in execute() inside intercept fail with an
     * IOException.
     */
    public static void cancelAllCalls() {
        LogManager.logKeyValue(TAG, "关闭下载流" + activeCalls.size());
        synchronized (LOCK) {
            for (Call call : activeCalls) {
                call.cancel();
            }
            activeCalls.clear();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Requests without the partial header go down the normal chain unchanged.
        if (request.headers().get(HEADER_IS_PARTIAL) == null) {
            return chain.proceed(request);
        }
        LogManager.logKeyValue(TAG, "request.headers().get(PARTICAL_CLEAR_NEED_TIMES)" + request.headers().get(HEADER_CLEAR_NEED_TIMES));
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and that exception
        // leaves intercept.
        if (request.headers().get(HEADER_CLEAR_NEED_TIMES) != null) {
            deleteExpiredFiles(Integer.parseInt(request.headers().get(HEADER_CLEAR_NEED_TIMES)));
        }
        HttpUrl url = request.url();

        // The MD5 covers the full URL including the query, so each distinct URL gets its own cache
        // file.
        String fileName = Md5Utils.md5String(url.toString());
        String parFileName = request.headers().get(HEADER_FILE_NAME);
        LogManager.logKeyValue(TAG, "parFileName" + parFileName);
        // With fileName "a.apk", the cache file becomes "<md5>_a.apk". Any other file ending in
        // "a.apk" whose name doesn't start with this URL's MD5 is deleted, so only one URL keeps
        // that name.
        if (parFileName != null) {
            fileName = fileName + "_" + parFileName;
            // Remove stale downloads stored under the same file name for other URLs
            File[] files = this.cacheDir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                String name = file.getName();
                if (name.endsWith(parFileName) && !name.startsWith(Md5Utils.md5String(url.toString()))) {
                    boolean result = file.delete();
                    LogManager.logKeyValue(TAG, "文件删除结果" + result + " fileName:" + name);
                }
            }
        }
        File localFile = new File(this.cacheDir, fileName);
        // When no file exists, the request goes out without a Range header and downloads from byte
        // 0.
        boolean isLocalFileAvaible = localFile.isFile();
        Request.Builder builder = request.newBuilder();

        if (isLocalFileAvaible) {
            // Resume the download from the end of the local file
            builder.addHeader("Range", "bytes=" + localFile.length() + "-").build();
            LogManager.logInfo(TAG, "Hit file. length= " + localFile.length());
        }
        Request realRequest = builder.build();
        Call call = httpClient.newCall(realRequest);
        // Registered before execute so that cancelAllCalls can stop the transfer while it is
        // running.
        if (request.headers().get(HEADER_IS_CAN_STOP) != null) {
            addActiveCall(call);
        }
        Response response = null;
        try {
            // If execute throws, response is still null, so the log holds only request details.
            response = call.execute();
        } catch (IOException e) {
            writeLog(localFile, isLocalFileAvaible, realRequest, response);
            throw e;
        }
        // On any non-2xx code the local file is deleted, so the next attempt starts from zero. The
        // server's response is returned to the caller as it is.
        if (!response.isSuccessful()) {
            if (response.code() == 416) {
                LogManager.logError(TAG, "Range not satisfiable! Local file length=" + localFile.length() + " Remote file range = " + response.header("Content-Range"));
            }
            if (response.code() == 304 || response.code() == 416) {
                writeLog(localFile, isLocalFileAvaible, realRequest, response);
            }
            localFile.delete();
            return response;
        }
        ResponseBody responseBody = null;
        BufferedSink sink = null;

        try {
            responseBody = response.body();
            // Opened in append mode for a 206, so a 206 body for "bytes=N-" continues right after the N
            // bytes already on disk. Example: a 1000-byte file yields "Range: bytes=1000-", and
            // the new bytes start at offset 1000.
            sink = Okio.buffer(Okio.sink(new FileOutputStream(localFile, response.code() == 206)));
            // writeAll drains the whole network body to disk. For any 2xx other than 206, such as
            // a 200 from a server that ignored Range, the stream was opened without append, so the
            // file is replaced rather than extended.
            sink.writeAll(responseBody.source());
            sink.flush();
            String contentType = response.header("Content-Type");
            // Without a Content-Type the file is dropped and the server's response is returned,
            // but its body has already been drained into the file and is closed in the finally
            // block.
            if (TextUtils.isEmpty(contentType)) {
                LogManager.logError(TAG, "Response do not have a response content type: " + url.toString());
                localFile.delete();
                return response;
            }

            // The body length is the file length after writing. For example, 1000 cached bytes
            // plus 500 new bytes give a 1500-byte body returned with code 200.
            PartialResponseBody partialResponseBody = PartialResponseBody.create(MediaType.parse(contentType), localFile.length(), Okio.buffer(Okio.source(localFile)));
            partialResponseBody.setFileName(localFile.getName());
            LogManager.logInfo(TAG, contentType + localFile.length());
            // Built on the caller's request rather than realRequest, so the Range header is not
            // visible. The network response's headers are not copied over.
            return new Response.Builder()
                    .request(request)
                    .message("OK")
                    .protocol(Protocol.HTTP_1_1)
                    .body(partialResponseBody)
                    .code(200)
                    .build();
        } catch (Exception e) {
            writeLog(localFile, isLocalFileAvaible, realRequest, response);
            LogManager.logError(TAG, "Exception while writing data", e);
            throw new PartialException(e);
        } finally {
            // Runs after the returns above too. It closes only the write sink and the network
            // body, while the file source inside partialResponseBody stays open for the caller.
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                }
            }
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Exceptions here are printed and swallowed, so logging never replaces the error being
     * reported. Because JSONObject.put overwrites, only the last value of a repeated header name
     * is kept.
     */
    private void writeLog(File localFile, boolean isLocalFileAvaible, Request request, Response response) {
        try {
            JSONObject resultLog = new JSONObject();
            resultLog.put("tag", TAG);
            resultLog.put("method", request.method());
            resultLog.put("url", request.url());
            if (request.tag() != null) {
                resultLog.put("tags", request.tag());
            }
            JSONObject jsonObject = new JSONObject();
            Headers headers = request.headers();
            int headersSize = headers.size();
            for (int index = 0; index < headersSize; index++) {
                jsonObject.put(headers.name(index), headers.value(index));
            }
            resultLog.put("requestHeaders", jsonObject);
            if (response != null) {
                JSONObject resJsonObject = new JSONObject();
                Headers resHeaders = response.headers();
                int resHeadersSize = resHeaders.size();
                for (int index = 0; index < resHeadersSize; index++) {
                    resJsonObject.put(resHeaders.name(index), resHeaders.value(index));
                }
                resultLog.put("responseHeader", resJsonObject);
                resultLog.put("code", response.code());
                resultLog.put("message", response.message());
            }
            if (localFile.isFile()) {
                resultLog.put("fileLength", localFile.length());
            }
            LogManager.logJson(resultLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
