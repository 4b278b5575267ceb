/*
 * Repeats an OkHttp request on a shared background HandlerThread, passing every outcome to the
 * caller's callback before deciding when to send again. start records the start time and schedules
 * the first send. Each failure or non-2xx response backs off exponentially from 1 s up to
 * maxDelay. Each success resets the backoff and, unless retryOnSuccess is set, the request repeats
 * after maxDelay. With timeoutMs at 0 or more, nothing is scheduled once that many milliseconds
 * have passed since start.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestRetryHandler {
    public static final String TAG = "RequestRetryHandler";

    private final OkHttpClient client;
    /**
     * The same Request is sent on every attempt through a new Call.
     */
    private final Request request;
    private final Callback callback;
    private final long timeoutMs;
    private final boolean retryOnSuccess;

    private int retryCount;
    // -1,0,1,2,3...
    private int maxRetries = -1;
    /**
     * Upper bound for any delay, and the fixed interval between requests after a success.
     */
    private long maxDelay;
    /**
     * Stays -1 until start runs on the handler thread; after that it blocks a second start.
     */
    private long startTime = -1;
    private boolean cancelled = false;
    /**
     * Created once and reused, so postDelayed always schedules the same Runnable.
     */
    private Runnable retryRunnable;

    /**
     * Shared by all instances; all scheduling and start bookkeeping run on this one background
     * thread, while OkHttp callbacks run on OkHttp's own threads.
     */
    private static final Handler handler;

    static {
        HandlerThread handlerThread = new HandlerThread("RequestRetryHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public RequestRetryHandler(OkHttpClient client, Request request, long maxDelay, Callback callback) {
        // No overall timeout, and after a success the request repeats every maxDelay.
        this(client, request, maxDelay, -1, false, callback);
    }

    public RequestRetryHandler(OkHttpClient client, Request request, long maxDelay,
                               long timeoutMs, boolean retryOnSuccess, Callback callback) {
        this.client = client;
        this.request = request;
        this.timeoutMs = timeoutMs;
        this.retryOnSuccess = retryOnSuccess;
        this.callback = callback;
        this.maxDelay = maxDelay;
    }

    private void onRetrySuccess() {
        LogManager.logDebug(TAG, request + "success");
        this.retryCount = 0;

        if (this.retryOnSuccess) {
            // stop after a success
        } else {
            // retry all the time
            postRetry(maxDelay);
        }
    }

    private void onRetryFailed() {
        double timeout;
        // Once the cap is reached, maxRetries holds that count and later failures go straight to
        // maxDelay. Example with maxDelay 5000: delays of 1000, 2000 and 4000, then 8000 is capped
        // to 5000 with maxRetries set to 3, and every later retry uses 5000. A success resets
        // retryCount but not maxRetries, so backoff restarts at 1000.
        if (maxRetries >= 0 && retryCount >= maxRetries) {
            timeout = maxDelay;
        } else {
            timeout = 1000 * Math.pow(2, retryCount);
            if (timeout > maxDelay) {
                timeout = maxDelay;
                maxRetries = retryCount;
            }
        }

        LogManager.logDebug(TAG, request + "\u5931\u8d25\u7b2c" + retryCount + "\u6b21,timeout:" + timeout);

        this.postRetry((long) timeout);
        // The count rises only after posting, so the first failure waits 2^0 s = 1 s.
        this.retryCount++;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checking on the handler thread makes repeated start calls harmless.
                if (startTime >= 0) {
                    // started
                    return;
                } else {
                    startTime = SystemClock.elapsedRealtime();
                    postRetry(0);
                }
            }
        });
    }

    private void postRetry(long delayMillis) {
        // The timeout is measured from start, not from the last attempt.
        if (timeoutMs >= 0 && SystemClock.elapsedRealtime() - startTime > timeoutMs) {
            return;
        }
        if (retryRunnable == null) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    if (cancelled) return;

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // The caller sees each result before the retry is scheduled.
                            callback.onFailure(call, e);
                            onRetryFailed();
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // The caller's callback receives the Response first; its status is
                            // read only afterwards.
                            callback.onResponse(call, response);

                            if (response.isSuccessful()) {
                                onRetrySuccess();
                            } else {
                                onRetryFailed();
                            }
                        }
                    });
                }
            };
        }

        if (cancelled) {
            return;
        }
        handler.postDelayed(retryRunnable, delayMillis);
    }

}
