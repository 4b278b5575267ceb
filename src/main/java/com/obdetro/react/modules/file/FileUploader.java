/*
 * Uploads a file, or a byte range of it, to a URL as a multipart form for JavaScript. Each
 * in-flight OkHttp call is registered under a caller-chosen requestId so that cancel can find it.
 * uploadFile and cancel both run on one single-thread executor, so they execute one at a time in
 * submission order, and the OkHttp callback removes the entry when the request ends. getString and
 * getLong turn bridge values into strings and longs, and getFile reads the chosen range into
 * memory before the body is built.
 */
package com.obdetro.react.modules.file;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.common.exception.ErrorType;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader extends ReactContextBaseJavaModule {
    public static final String TAG = "RNXFileUploader";

    /**
     * Keyed by requestId and written both from the executor thread and from OkHttp callback
     * threads, hence the concurrent map. Reusing a requestId overwrites the earlier call, which
     * can then no longer be cancelled.
     */
    private Map<String, Call> mHttpCalls = new ConcurrentHashMap<>();
    /**
     * Core size 0 and max 1 with an unbounded queue: at most one worker thread runs, tasks run in
     * queue order, and the thread ends after 10 idle minutes.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    public FileUploader(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Numbers are truncated toward zero, e.g. 12.9 becomes 12. A null map, a missing key or a
     * non-number type yields defaultValue.
     */
    private long getLong(ReadableMap map, String key, long defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        if (map.hasKey(key) && map.getType(key) == ReadableType.Number) {
            return Double.valueOf(map.getDouble(key)).longValue();
        }
        return defaultValue;
    }

    private String getString(ReadableMap map, String key) {
        if (map == null) {
            return null;
        }
        if (map.hasKey(key)) {
            switch (map.getType(key)) {
                case Number:
                    double number = map.getDouble(key);
                    // Whole finite numbers print without a decimal part through BigDecimal: 42.0
                    // becomes "42" and 1e21 becomes "1000000000000000000000". Other numbers use
                    // Double's text, so 2.5 stays "2.5". Null, map and array values return null.
                    if (number == Math.rint(number) && !Double.isInfinite(number)) {
                        return new BigDecimal(number).toPlainString();
                    }
                    return "" + number;
                case String:
                    return map.getString(key);
                case Boolean:
                    return "" + map.getBoolean(key);
            }
        }
        return null;
    }

    @ReactMethod
    public void cancel(final String requestId, final Promise promise) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // A requestId that was never registered, or whose call already ended and was
                // removed, is rejected as a parameter error.
                Call call = mHttpCalls.get(requestId);
                if (call == null) {
                    promise.reject(ErrorType.PARAM_INVALID.getCode(), "参数错误");
                    return;
                }
                // Cancelling makes OkHttp call onFailure, which also removes the entry and rejects
                // the upload's own promise; this promise resolves separately.
                call.cancel();
                mHttpCalls.remove(requestId);
                promise.resolve("succ");
            }
        });
    }



    public byte[] getFile(File f, long offset, long length) {
        // A negative offset, a non-positive length, an offset at or past the end, or a missing
        // file each return an empty array, which uploadFile treats as failure.
        if (f == null || offset < 0 || length <= 0 || offset >= f.length() || !f.exists()) {
            return new byte[0];
        }

        // A range past the end is clipped: for a 100-byte file, offset 90 with requested length 20
        // reads 10 bytes.
        if (offset + length > f.length()) {
            length = (int) (f.length() - offset);
        }

        byte[] buffer = new byte[(int) length];
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(f, "r");
            randomAccessFile.seek(offset);
            // readFully either fills the buffer or throws, and any I/O error becomes the same
            // empty result. Close errors are ignored because the data has already been read.
            randomAccessFile.readFully(buffer);
        } catch (IOException ex) {
            return new byte[0];
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ioe) {
                }
            }
        }
        return buffer;
    }

    @ReactMethod
    public void uploadFile(final String requestId, final ReadableMap fileInfo, final String url,
                           final ReadableMap formData, final ReadableMap headers, final Promise promise) {

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                // Checked inside the task, so even invalid calls are answered in submission order.
                if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(url)) {
                    promise.reject(ErrorType.PARAM_NULL.getCode(), "参数缺失");
                    return;
                }

                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);

                if (formData != null) {
                    ReadableMapKeySetIterator iterator = formData.keySetIterator();
                    while (iterator.hasNextKey()) {
                        // Each value is converted by getString, so numbers and booleans arrive as
                        // text, e.g. 3 as "3" and true as "true".
                        String key = String.valueOf(iterator.nextKey());
                        builder.addFormDataPart(key, getString(formData, key));
                    }
                }

                Map<String, String> headersMap = new HashMap<>();
                if (headers != null) {
                    ReadableMapKeySetIterator iterator = headers.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key = String.valueOf(iterator.nextKey());
                        headersMap.put(key, getString(headers, key));
                    }
                }

                // A null fileInfo or a missing filePath leaves filePath null, and new File(null)
                // then throws, which the outer catch turns into an EXCEPTION rejection.
                String fileKey = getString(fileInfo, "fileKey");
                String filePath = getString(fileInfo, "filePath");

                File file = new File(filePath);
                long location = 0;
                // Without a range the whole file is sent. Location defaults to 0 and length to the
                // file size, and range.location and range.length can each override their value
                // separately.
                long length = (int) file.length();
                if (fileInfo.hasKey("range")) {
                    ReadableMap range = fileInfo.getMap("range");
                    location = getLong(range, "location", 0);
                    length = getLong(range, "length", length);
                }

                byte[] data = getFile(file, location, length);
                // The empty array stands for every getFile failure, including a zero-byte file, so
                // none of these cases is uploaded.
                if (data.length == 0) {
                    promise.reject(ErrorType.EXCEPTION.getCode(), "文件有问题，或读取文件的参数有问题");
                    Log.e(TAG, "fileLength:" + file.length() + " location:" + location + " length:" + length);
                    return;
                }

                // The part uses the file's own name and the octet-stream type, whatever the
                // content.
                builder.addFormDataPart(fileKey, file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), data));

                Request request = new Request.Builder()
                        .url(url)
                        .headers(Headers.of(headersMap))
                        .post(builder.build())
                        .build();

                Call call = OkHttpClientProvider.getClient()
                        .newCall(request);

                // Put before enqueue so that the callback's remove, which may run on another
                // thread at any time after enqueue, never comes before it.
                mHttpCalls.put(requestId, call);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mHttpCalls.remove(requestId);
                        promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "网络错误");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        mHttpCalls.remove(requestId);
                        // Success resolves with the raw response body text. Any non-2xx status
                        // rejects without the body.
                        if (response.isSuccessful()) {
                            promise.resolve(response.body().string());
                        } else {
                            promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "文件上传失败");
                        }
                    }
                });
                } catch (Exception e) {
                    // Exceptions from building the request, such as an invalid url, are logged and
                    // reject the promise with EXCEPTION.
                    Log.e(TAG, "uploadFile", e);
                    promise.reject(ErrorType.EXCEPTION.getCode(), e);
                }
            }
        });
    }


    @Override
    public String getName() {
        return TAG;
    }


}
