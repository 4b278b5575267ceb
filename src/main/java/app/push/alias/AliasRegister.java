/*
 * Registers a mapping from user id to push device id with a server and retries until it succeeds.
 * Callers set values through the setters, which clear the registered flag when a non-null value
 * changes, and then call startIfNotSet. If the required values are present and no registration has
 * succeeded, retryTask is posted to the main handler and sends the bind request. Any failure
 * schedules retryTask again ten seconds later, success sets registered, and stop cancels pending
 * retries.
 */
package app.push.alias;

import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 在自有push上保存用户id和设备id的映射关系
 */
public class AliasRegister {

    private static final String TAG = "AliasRegister";
    private String pid;
    private String userId;
    private String appCode;
    private String deviceId;
    private String pushType;

    /**
     * retryTask and shouldStart read these flags, while the network callbacks set registered or
     * reschedule the task.
     */
    private boolean stopped = false;
    private boolean registered = false;
    private Handler handler = HandlerUtil.getMainHandler();

    /**
     * The stopped check matters because a request already in flight when stop runs still reaches
     * onRegisterFailure, which posts this task again; the check turns that retry into a no-op.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                requestRegister();
            }
        }
    };

    public void setPushType(String pushType) {
        if (pushType != null && !pushType.equals(this.pushType)) {
            registered = false;
        }
        this.pushType = pushType;
    }

    public void setUserId(String userId) {
        // Only a non-null value that differs from the stored one clears registered, so setting the
        // same id again does not send a new request. A null is still stored, and shouldStart then
        // refuses to start.
        if (userId != null && !userId.equals(this.userId)) {
            registered = false;
        }
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "AliasRegister###pid:" + pid +
                " appCode:" + appCode +
                " userId:" + userId +
                " deviceId:" + deviceId +
                " pushType:" + pushType;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId != null && !deviceId.equals(this.deviceId)) {
            registered = false;
        }
        this.deviceId = deviceId;
    }

    public void setPid(String pid) {
        if (pid != null && !pid.equals(this.pid)) {
            registered = false;
        }
        this.pid = pid;
    }

    public void setAppCode(String appCode) {
        if (appCode != null && !appCode.equals(this.appCode)) {
            registered = false;
        }
        this.appCode = appCode;
    }

    private void onRegisterSuccess() {
        LogDogReporter.logUserAction(TAG, "设置别名成功:" + this);
        registered = true;
    }

    private void requestRegister() {
        HttpApi.bind(pid, appCode, userId, deviceId, pushType, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onRegisterFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Success needs both HTTP 200 and a parsed success flag of true. A 200 with a
                // false flag, a non-200 code, an unparsable body or a network error all end in
                // onRegisterFailure.
                if (response.code() == 200) {
                    try {
                        String res = response.body().string();
                        LogDogReporter.logUserAction(TAG, "onResponse:" + res);
                        AliasResponse aliasResponse = JsonMapperHolder.getMapper().readValue(res, AliasResponse.class);
                        if (aliasResponse != null && aliasResponse.success) {
                            onRegisterSuccess();
                        } else {
                            onRegisterFailure(new Exception("返回结果失败"));
                        }
                    } catch (IOException e) {
                        onRegisterFailure(e);
                    }
                } else {
                    onRegisterFailure(new IllegalStateException("http 错误 code:" + response.code()));
                }
            }
        });
    }

    private boolean shouldStart() {
        // Only deviceId, userId and pid are required. appCode and pushType may be empty, and
        // HttpApi.bind then leaves them out of the body.
        if (TextUtils.isEmpty(deviceId)) {
            LogDogReporter.logUserAction(TAG, "checkShouldStart mDeviceId:" + deviceId);
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            LogDogReporter.logUserAction(TAG, "checkShouldStart mUserId:" + userId);
            return false;
        }
        if (TextUtils.isEmpty(pid)) {
            LogDogReporter.logUserAction(TAG, "checkShouldStart mPid:" + pid);
            return false;
        }
        if (registered) {
            LogDogReporter.logUserAction(TAG, "checkShouldStart mSuccess:" + registered);
            return false;
        }
        return true;
    }

    public void startIfNotSet() {
        LogDogReporter.logUserAction(TAG, "startIfNotSet");
        if (shouldStart()) {
            stopped = false;
            handler.post(retryTask);
        }
    }

    private void onRegisterFailure(Exception e) {
        LogDogReporter.logUserAction(TAG, "设置别名失败:" + this + "#error:" + e.getMessage());
        // Removing the pending task first keeps a single retry queued from this path. Retries
        // repeat every 10000 ms with no limit until success or stop.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 10000);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(retryTask);
    }

    // JSON keys are the short field names of the response
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AliasResponse {
        /**
         * If key "a" is missing, success keeps its default of false, which onResponse treats as a
         * failure.
         */
        @JsonProperty("a")
        public boolean success;
        @JsonProperty("b")
        public int code;
        @JsonProperty("c")
        public String message;
        @JsonProperty("d")
        public String data;
    }
}
