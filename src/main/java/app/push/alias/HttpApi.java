/*
 * Sends bind and unbind requests for push aliases as JSON POSTs through a shared OkHttp client.
 * Each method builds a JSONObject from its arguments, serialises it as a UTF-8 JSON body and
 * enqueues the call, then returns at once. The caller's Callback receives the outcome on OkHttp's
 * thread. Both endpoints are fixed when the class is initialised, chosen by whether GlobalEnv
 * reports a production environment.
 */
package app.push.alias;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    public static final String PUSH_TYPE_B = "B_PUSH";
    public static final String PUSH_TYPE_MI = "MI_PUSH";


    private static final String TAG = "HttpApi";
    /**
     * Both URLs are static finals, so the environment check runs once per process and later
     * changes in GlobalEnv have no effect.
     */
    private static final String BIND_URL =
            GlobalEnv.isProduct() ? "https://notify-api.shop.example/notify/bind" :
                    "http://b1.notify-api.staging.example/notify/bind";

    private static final String UNBIND_URL = GlobalEnv.isProduct() ?
            "https://notify-api.shop.example/notify/unbind" :
            "http://b1.notify-api.staging.example/notify/unbind";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * 设置别名
     *
     * @param pid        项目id
     * @param appCode    appCode
     * @param userId     userId 用户id
     * @param deviceId   push sdk 设备id
     * @param pushType   pushType
     * @param callback   回调
     */
    public static void bind(String pid, String appCode, String userId, String deviceId, String pushType, Callback callback) {
        JSONObject bodyJson = new JSONObject();
        try {
            // pId, appCode and pushType are added only when non-empty. userId and deviceId go
            // through putOpt, which skips a null value but keeps an empty string.
            if (!TextUtils.isEmpty(pid)) bodyJson.putOpt("pId", pid);

            if (!TextUtils.isEmpty(appCode)) bodyJson.putOpt("appCode", appCode);

            if (!TextUtils.isEmpty(pushType)) bodyJson.putOpt("pushType", pushType);

            bodyJson.putOpt("userId", userId);
            bodyJson.putOpt("deviceId", deviceId);
            bodyJson.putOpt("deviceType", "ANDROID");
        } catch (JSONException e) {
            // If a put fails, the body sent below holds only the keys added before the failure.
            LogDogReporter.logUserAction(TAG, "setAlias:" + e.getMessage());
        }

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, bodyJson.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(BIND_URL).post(body).build();
        OkHttpClientProvider.getClient().newCall(request).enqueue(callback);
    }

    /**
     * 取消别名
     *
     * @param pid  项目id
     * @param appCode appCode
     * @param userId  需要取消绑定的用户id
     * @param callback   回调
     */
    public static void unbind(String pid, String appCode, String userId, Callback callback) {
        JSONObject bodyJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(pid)) bodyJson.putOpt("pId", pid);

            if (!TextUtils.isEmpty(appCode)) bodyJson.putOpt("appCode", appCode);

            // Unlike bind, this sends no deviceId or deviceType. A null userId is omitted by
            // putOpt.
            bodyJson.putOpt("userId", userId);
        } catch (JSONException e) {
            LogDogReporter.logUserAction(TAG, "unsetAlias:" + e.getMessage());
        }

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, bodyJson.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(UNBIND_URL).post(body).build();
        OkHttpClientProvider.getClient().newCall(request).enqueue(callback);
    }
}
