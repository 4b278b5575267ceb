/*
 * Sends an HTTP request through OkHttp and retries with exponential backoff until a
 * caller-supplied policy says stop, the instance is cancelled, or an optional total time has
 * passed. Each attempt is posted to one background HandlerThread shared by every instance. The
 * RequestProvider is asked for a fresh Request on that thread, and the OkHttp callbacks pass each
 * outcome to the RetryPolicy; a true answer schedules the next attempt. start begins the sequence,
 * and cancel stops pending and future attempts.
 */
package com.obdetro.react.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 失败后重试，第 n 次重试的间隔是 2^n 秒，最长不超过 maxTimeout
 */
public class RequestRetryManager {

    public static final String TAG = "RequestRetryManager";

    /**
     * One looper thread at background priority serves all instances, so a slow provider delays
     * every manager's attempts.
     */
    private static final Handler handler;

    static {
        HandlerThread handlerThread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // 重试间隔的上限（毫秒）
    private long maxTimeout;
    // 从 start() 起允许重试的总时长（毫秒），小于 0 表示不限
    private final long maxTotalTime;
    private final OkHttpClient client;
    private RequestProvider provider;
    private final RetryPolicy policy;

    private Request request;
    /**
     * Counts the retries scheduled so far and is the exponent of the next delay. It is updated
     * from the handler thread and from OkHttp callback threads.
     */
    private int retryCount;
    // 重试间隔第一次达到上限时的重试次数
    private int capIndex = -1;

    private long firstFailureTime = -1;
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private Runnable retryRunnable;

    public RequestRetryManager(OkHttpClient client, long maxTimeout, RetryPolicy policy,
            RequestProvider provider) {
        this(client, maxTimeout, -1, policy, provider);
    }

    public RequestRetryManager(OkHttpClient client, long maxTimeout, long maxTotalTime,
            RetryPolicy policy, RequestProvider provider) {
        this.client = client;
        this.maxTotalTime = maxTotalTime;
        this.policy = policy;
        this.maxTimeout = maxTimeout;
        this.provider = provider;
    }

    /**
     * With maxTimeout 10000 ms the delays are 1000, 2000, 4000 and 8000. The next one, 16000, is
     * cut to 10000 and capIndex becomes 4; every later retry then uses maxTimeout without
     * computing the power.
     */
    private void scheduleRetry() {
        double timeout;
        if (capIndex >= 0 && retryCount >= capIndex) {
            timeout = maxTimeout;
        } else {
            timeout = Math.pow(2, retryCount) * 1000;
            if (timeout > maxTimeout) {
                timeout = maxTimeout;
                capIndex = retryCount;
            }
        }
        LogManager.logDebug(TAG, "失败第" + retryCount + "次,timeout:" + timeout);
        schedule((long) timeout);
        retryCount++;
    }

    /**
     * Posts the first attempt with no delay. The firstFailureTime check runs on the handler
     * thread, so repeated start calls do nothing.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (firstFailureTime < 0) {
                    firstFailureTime = SystemClock.elapsedRealtime();
                    schedule(0);
                }
            }
        });
    }

    /**
     * Clears this instance's pending retry on the shared handler; other instances are untouched.
     */
    public void cancel() {
        // The flag is set first, so a runnable already running or a callback arriving later sees
        // it and schedules nothing.
        cancelled.set(true);
        handler.removeCallbacks(retryRunnable);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Once more than maxTotalTime ms have passed since start, nothing is posted and the manager
     * stops without setting cancelled, so isCancelled stays false.
     */
    private void schedule(long timeout) {
        if (maxTotalTime >= 0
                && SystemClock.elapsedRealtime() - firstFailureTime > maxTotalTime) {
            return;
        }

        // The runnable is created once and reused for every attempt. That lets cancel remove it by
        // identity with removeCallbacks.
        if (null == retryRunnable) {
            retryRunnable = new Runnable() {

                @Override
                public void run() {
                    if (!cancelled.get()) {
                        request = provider.provideRequest();
                        // A null request counts as a failed attempt and backs off like one.
                        if (null == request) {
                            scheduleRetry();
                            return;
                        }
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                // true retries; false marks the manager cancelled so no further
                                // attempt is posted.
                                if (policy.onFailure(call, e)) {
                                    scheduleRetry();
                                } else {
                                    cancelled.set(true);
                                }
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response)
                                    throws IOException {
                                if (policy.onResponse(call, response)) {
                                    scheduleRetry();
                                } else {
                                    cancelled.set(true);
                                }
                            }
                        });
                    }
                }
            };
        }

        if (!cancelled.get()) {
            handler.postDelayed(retryRunnable, timeout);
        }
    }

    /**
     * Returns the last Request obtained from the provider. It is null before the first attempt or
     * after the provider returned null.
     */
    public Request getRequest() {
        return request;
    }

    public interface RetryPolicy {

        boolean onFailure(Call call, IOException e);

        boolean onResponse(Call call, Response response) throws IOException;
    }

    public interface RequestProvider {

        Request provideRequest();
    }
}
