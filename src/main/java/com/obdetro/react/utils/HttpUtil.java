/*
 * Makes two asynchronous HTTP calls through one shared OkHttp client. checkUpdate fetches a JSON
 * config, and uploadFile posts a file as multipart form data. Each call enqueues its request,
 * checks the HTTP status, reads the whole body as a string, maps it with the shared Jackson mapper
 * and reports to a callback, which may be null. Success needs HTTP 2xx plus ret true and status 0
 * in the JSON. Any other outcome, including I/O and parse errors, goes to onFailure.
 */
package com.obdetro.react.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * newBuilder starts from the provider client's configuration and adds these timeouts and a
     * PartialInterceptor, leaving the provider client unchanged.
     */
    private static final OkHttpClient client = OkHttpClientProvider.getClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication()))
            .build();

    /**
     * Request.Builder.url throws on a malformed URL before anything is enqueued. Callbacks run on
     * an OkHttp dispatcher thread, not on the caller's thread.
     */
    public static void checkUpdate(String url, final UpdateCallback callback) {
        final ObjectMapper mapper = JsonMapperHolder.getMapper();
        Request req = new Request.Builder()
                .url(url)
                .build();
        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logMessage("HttpUtilconnect fail: " + e.getMessage());
                LogManager.logError(TAG,"connect fail: " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply fails without reading the body.
                if (!response.isSuccessful()) {
                    LogManager.logMessage("HttpUtil:connect fail: " + response.code());
                    LogManager.logError(TAG,"connect fail: " + response.code());
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                ResponseBody body = response.body();
                // string() reads the whole body into memory.
                try {
                    String ret = body.string();
                    // Unknown JSON properties are ignored. If data is absent, a successful reply
                    // passes null to onSuccess.
                    UpdateInfo x = mapper.readValue(ret, UpdateInfo.class);
                    if (x.ret && x.status == 0) {
                        if (callback != null) {
                            callback.onSuccess(x.data);
                        }
                    } else {
                        LogManager.logMessage(TAG + String.format("HttpUtils 错误码:%s msg:%s", x.status, x.msg == null ? "" : x.msg));
                        LogManager.logError(TAG,String.format(" 错误码:%s msg:%s", x.status, x.msg == null ? "" : x.msg));
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } catch (Exception ex) {
                    LogManager.logMessage("HttpUtil:onResponse" + ex.toString());
                    LogManager.logError(TAG,"onResponse: ", ex);
                    if (callback != null) {
                        callback.onFailure();
                    }
                } finally {
                    // The body is closed on every path that reaches it. A close error is swallowed
                    // so it cannot change the result already reported.
                    if (body != null) {
                        try {
                            body.close();
                        } catch (Exception ex2) {
                            // do nothing
                        }
                    }
                }
            }
        });
    }

    /**
     * The file goes in form field file, with filename file and type application/octet-stream, next
     * to pid, vid and gid. The file content is read when the request is written, so the file must
     * still exist until then.
     */
    public static void uploadFile(String url, File file, final UploadCallback callback) {
        final ObjectMapper mapper = JsonMapperHolder.getMapper();
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file", body)
                .addFormDataPart("pid", GlobalEnv.getPid())
                .addFormDataPart("vid", GlobalEnv.getVid())
                .addFormDataPart("gid", GidHelper.getInstance(ApplicationUtil.getApplication()).getGid())
                .build();

        Request req1 = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();
        Call call = client.newCall(req1);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logMessage("HttpUtil onFailure : " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    LogManager.logMessage("HttpUtil:connect fail: " + response.code());
                    LogManager.logError(TAG,"connect fail: " + response.code());
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                ResponseBody body = response.body();
                try {
                    String ret = body.string();
                    // Same success test as checkUpdate, plus the non-empty data check below.
                    ResponseResult x = mapper.readValue(ret, ResponseResult.class);
                    if (x.ret && x.status == 0) {
                        if (callback != null) {
                            // With success and an empty data, onFailure is called.
                            if(!TextUtils.isEmpty(x.data)) {
                                callback.onSuccess(x.data);
                            } else {
                                callback.onFailure();
                            }
                        }
                    } else {
                        LogManager.logMessage(TAG + String.format("Tinker补丁接口错误 错误码:%s msg:%s", x.status, x.msg == null ? "" : x.msg));
                        LogManager.logError(TAG,String.format("Tinker补丁接口错误 错误码:%s msg:%s", x.status, x.msg == null ? "" : x.msg));
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } catch (Exception ex) {
                    LogManager.logMessage("HttpUtil:onResponse" + ex.toString());
                    LogManager.logError(TAG,"onResponse: ", ex);
                    if (callback != null) {
                        callback.onFailure();
                    }
                } finally {
                    if (body != null) {
                        try {
                            body.close();
                        } catch (Exception ex2) {
                            // do nothing
                        }
                    }
                }
            }
        });

    }

    public interface UpdateCallback {
        void onSuccess(VideoCaptureInfo info);
        void onFailure();
    }

    public interface UploadCallback {
        void onSuccess(String url);
        void onFailure();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation
    private static class ResponseResult {
        public boolean ret;
        public int status;
        public String msg;
        public String wtid;
        public String data;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation
    public static class UpdateInfo {
        public boolean ret;
        public int status;
        public String msg;
        public String wtid;
        public VideoCaptureInfo data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation
    public static class VideoCaptureInfo {
        public String pid;
        public String vid;
        public String gid;
        public boolean shouldRecord;
        public boolean shouldUpload;
        public boolean wifi;
        public int recordTimeInterval;
        public int sendTimeInterval;
        public int maxCount;
        /**
         * Fields set to -1 keep that value when the JSON omits them, because Jackson sets only
         * properties that are present. The other ints default to 0 and the booleans to false.
         */
        public int invalidImageFrame = -1;
        public int locationImageIncludeSuccessMs = -1;
        public int locationImageExcludeSuccessMs = -1;
        public int maxUploadVideoOneDay = -1;

        @Override
        public String toString() {
            return "VideoCaptureInfo{" +
                    "pid='" + pid + '\'' +
                    ", vid='" + vid + '\'' +
                    ", gid='" + gid + '\'' +
                    ", shouldRecord=" + shouldRecord +
                    ", shouldUpload=" + shouldUpload +
                    ", wifi=" + wifi +
                    ", recordTimeInterval=" + recordTimeInterval +
                    ", sendTimeInterval=" + sendTimeInterval +
                    ", maxCount=" + maxCount +
                    ", invalidImageFrame=" + invalidImageFrame +
                    ", locationImageIncludeSuccessMs=" + locationImageIncludeSuccessMs +
                    ", locationImageExcludeSuccessMs=" + locationImageExcludeSuccessMs +
                    '}';
        }
    }

}
