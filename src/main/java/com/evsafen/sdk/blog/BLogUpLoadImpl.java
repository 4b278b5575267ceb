/*
 * Uploads a log file for the native logger as a multipart form POST and reports whether the server
 * answered with a 2xx status. The target URL is chosen once, at class load, from
 * GlobalEnv.isProduct(). upload builds the request and hands it to uploadFromAsync, which enqueues
 * it on the shared OkHttp client and blocks the calling thread until a callback arrives.
 */
package com.evsafen.sdk.blog;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@GeneratedAnnotation
public class BLogUpLoadImpl implements UpLoad {
    private static final String TAG = "BLogUpLoadImpl";
    public static final String URL = GlobalEnv.isProduct() ? "https://ms.shop.example/uelog/logging/upload" :
            "http://uelog.beta.corp.example/logging/upload";
    /**
     * Parsed once; HttpUrl.get throws IllegalArgumentException on a malformed URL, which would
     * fail class initialization.
     */
    private static HttpUrl httpUrl = HttpUrl.get(URL);
    private final OkHttpClient mOkHttpClient;

    public BLogUpLoadImpl() {
        mOkHttpClient = OkHttpClientProvider.getClient();
    }

    public static HttpUrl getHttpUrl() {
        return httpUrl;
    }

    private boolean uploadFromAsync(Request request) {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the callbacks, which can only capture final locals, write the
        // result back.
        final boolean[] success = {false};
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers codes 200 to 299; any other status, like a network failure,
                // leaves success false.
                if (response.isSuccessful()) {
                    success[0] = true;
                }
                latch.countDown();
                response.close();
            }
        });
        try {
            // Blocks until either callback counts down. If the thread is interrupted, the current
            // value is returned without waiting for the call to finish.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return success[0];
    }

    private boolean uploadFromSync(Request request) {
        Response execute = null;
        try {
            execute = mOkHttpClient.newCall(request).execute();
            if (execute.isSuccessful()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (execute != null) {
                execute.close();
            }
        }
        return false;
    }

    @Override
    public boolean upload(String filePatch) {
        LogManager.logDebug(TAG, "upload 执行，" + filePatch + "");
        // An empty path or a missing file returns false before any request is built.
        if (TextUtils.isEmpty(filePatch) || !new File(filePatch).exists()) {
            LogManager.logWarn(TAG, "该文件不存在!");
            return false;
        }
        try {
            File file = new File(filePatch);
            MediaType MEDIA_TYPE_PNG = MediaType.parse("application/octet-stream");
            RequestBody body = RequestBody.create(MEDIA_TYPE_PNG, file);

            MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
            multi.addFormDataPart("file", "file", body);
            MultipartBody multipartBody = multi.build();

            // The path is split on '$'. E.g. /logs/UELog$a-b-c-d-e yields the suffix a-b-c-d-e,
            // which has five dash-separated parts, while a suffix with any other part count keeps
            // the plain URL.
            String[] split = filePatch.split("\\$");
            HttpUrl uploadUrl = httpUrl;
            if (split.length > 1) {
                String whereStr = split[split.length - 1];
                String[] splits = whereStr.split("-");
                if (splits.length == 5) {
                    // 文件名中 $ 后的五段式后缀作为 uniqueKey 上传
                    uploadUrl = this.httpUrl.newBuilder().addQueryParameter("uniqueKey", whereStr).build();
                }
            }
            Request request = new Request.Builder().url(uploadUrl).post(multipartBody).build();
            return uploadFromAsync(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
