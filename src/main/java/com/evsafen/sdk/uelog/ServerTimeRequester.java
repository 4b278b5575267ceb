/*
 * Fetches the server time over HTTP with OkHttp and passes it to ServerTimeHolder together with
 * the elapsed-realtime midpoint of the request. An AtomicBoolean allows one request at a time.
 * Failures, non-success responses, bodies that do not parse and values below a minimum are retried
 * after 5 seconds on the main handler. Each move to the foreground forces a new request, and each
 * move to the background clears the holder's base. When values from an earlier record exist, the
 * response is checked against the holder's estimate, which can mark reuse of the elapsed time as
 * undependable, and a metric is logged.
 */
package com.evsafen.sdk.uelog;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PreferenceUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeRequester {
    public static final String TAG_NAME = "ServerTimeRequester";

    /**
     * Responses below this bound are treated as invalid and retried.
     */
    private static final long MIN_LEGAL_SERVER_TIME = 1505716845502L;
    private static final String PREF_PRE_BOOT_TIME = "pre_boot_time";
    private static final String PREF_PRE_POWER_ON_TIME = "pre_power_on_time";
    private static final String PREF_DIFF_TIME = "diff_time";
    private static final String PREF_IS_BOOT_TIME_DEPENDABLE = "is_boot_time_dependable";
    /**
     * True until the first successful response in this process, so only later responses can mark
     * the elapsed time undependable.
     */
    private static boolean bootTimeChecked = true;


    /**
     * Chosen once, when the class loads, from the environment.
     */
    private static final String SERVER_TIME_URL = GlobalEnv.isProduct() ?
            "https://ms.shop.example/app/time" : "http://ms.test.example/app/time";

    public static ServerTimeRequester instance = new ServerTimeRequester();

    public static ServerTimeRequester getInstance() {
        return instance;
    }

    private ServerTimeRequester() {
    }

    /**
     * Set by startRequest and cleared when the request ends, or by a foreground change.
     */
    private AtomicBoolean requesting = new AtomicBoolean(false);

    private void requestServerTime() {
        LogManager.logVerbose(TAG_NAME, "Start request server time");
        final long startTime = SystemClock.elapsedRealtime();
        Request request = new Request.Builder()
                .get()
                .url(SERVER_TIME_URL)
                .build();
        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared before the retry is scheduled so that the delayed startRequest can win
                // compareAndSet.
                requesting.set(false);
                retryRequestAfter(5000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    long endBootTime = SystemClock.elapsedRealtime();
                    // The early returns below still reach finally, which clears requesting long
                    // before the 5-second retry runs.
                    if (!response.isSuccessful()) {
                        //服务器返回失败，需要重试
                        retryRequestAfter(5000);
                        return;
                    }
                    // A failure while reading the body reaches the outer catch, which logs it and
                    // schedules no retry.
                    String s = response.body().string();
                    long serverTime;
                    try {
                        serverTime = Long.parseLong(s);
                    } catch (Exception e) {
                        //服务器返回值不对，需要重试
                        retryRequestAfter(5000);
                        return;
                    }
                    if(serverTime < MIN_LEGAL_SERVER_TIME) {
                        //服务器返回值不对，需要重试
                        LogManager.logVerbose(TAG_NAME, "serverTime is illegal");
                        LogManager.logKeyValue(TAG_NAME, "serverTime is illegal: " + serverTime);
                        retryRequestAfter(5000);
                        return;
                    }
                    LogManager.logVerbose(TAG_NAME,"serverTime is legal");
                    long preBootTime = PreferenceUtil.getDefaultLong(PREF_PRE_BOOT_TIME, 0);
                    long diffTime = PreferenceUtil.getDefaultLong(PREF_DIFF_TIME, 0);
                    long prePowerOnTime = PreferenceUtil.getDefaultLong(PREF_PRE_POWER_ON_TIME, 0);
                    // 取请求往返的中点作为服务器时间对应的开机时间
                    long bootTime = startTime + (endBootTime - startTime) / 2;

                    // Runs only when an earlier record saved all three values.
                    if (preBootTime != 0 && prePowerOnTime != 0 && diffTime != 0) {
                        // Taken before this response is recorded, so it reflects the earlier base,
                        // the persisted difference or the local clock.
                        long estimateServerTime = ServerTimeHolder.estimateServerTime();
                        boolean preBootTimeState = PreferenceUtil.getDefaultBoolean(
                                PREF_IS_BOOT_TIME_DEPENDABLE, true);

                        // 只要和上次的时间差不大于10s就是可靠的时间
                        if (Math.abs(estimateServerTime - serverTime) > 10000 && !bootTimeChecked) {
                            // 认为开机时间是不可信的，重新置位
                            LogManager.logVerbose(TAG_NAME, "Get ServerTime: bootTime is undependable and set it to false.");
                            PreferenceUtil.putDefaultBoolean(PREF_IS_BOOT_TIME_DEPENDABLE, false);
                        } else {
                            LogManager.logVerbose(TAG_NAME, "Get ServerTime: bootTime is dependable.");
                        }
                        boolean postPreBootTimeState = PreferenceUtil.getDefaultBoolean(
                                PREF_IS_BOOT_TIME_DEPENDABLE, true);
                        // The metric reports the flag after any change above: "1" for dependable,
                        // "0" otherwise.
                        if (postPreBootTimeState) {
                            reportBootTimeAvailable("1", serverTime);
                        } else {
                            reportBootTimeAvailable("0", serverTime);
                        }
                        LogManager.logKeyValue(TAG_NAME, "preBootTimeState is " + preBootTimeState +
                                " postPreBootTimeState is " + postPreBootTimeState);
                        LogManager.logVerbose(TAG_NAME, "Get ServerTime: bootTime is dependable");
                    }
                    if (bootTimeChecked) {
                        bootTimeChecked = false;
                    }
                    // In the background the holder only persists these values and does not set its
                    // in-memory base.
                    ServerTimeHolder.recordServerTime(serverTime, bootTime);
                } catch (Exception e) {
                    LogManager.logKeyValue(TAG_NAME, "Error while get server time " + ThrowableFormatter.formatThrowable(e));
                } finally {
                    requesting.set(false);
                }
            }
        });
    }

    /**
     * Does nothing while a request is in flight.
     */
    public void startRequest() {
        if (requesting.compareAndSet(false, true)) {
            requestServerTime();
        }
    }

    public void registerAppStateListener() {
        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsForeground() {
                LogManager.logVerbose(TAG_NAME, "getServerTime on Foreground");
                // Clearing the flag first forces a new request even if an earlier one has not
                // finished.
                requesting.set(false);
                startRequest();
                return false;
            }

            @Override
            public boolean skipsBackground() {
                LogManager.logVerbose(TAG_NAME, "getServerTime on Background");
                ServerTimeHolder.resetServerTime();
                return false;
            }
        }, false);
    }

    /**
     * The delayed startRequest runs on the main thread and does nothing if another request has
     * started in the meantime.
     */
    private void retryRequestAfter(long timeInMillSec) {
        HandlerUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startRequest();
            }
        }, timeInMillSec);
    }

    public void reportBootTimeAvailable(String state, long serverTime) {
        try {
            JSONObject wmonitorJson = new JSONObject();
            wmonitorJson.put("metricName", "isBootTimeAvailable");
            wmonitorJson.put("value", state);
            // The metric is timestamped with the server's time, not the local clock.
            wmonitorJson.put("timestamp", serverTime);

            JSONObject json = new JSONObject();
            json.put("wmonitor", wmonitorJson);

            LogManager.logJson(UELogHelper.getInstance().addNativeKeys(json));
        } catch (JSONException e) {
            LogManager.logError(TAG_NAME, e.getMessage(), e);
        }
    }
}
