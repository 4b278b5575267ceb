package com.evsafen.sdk.errors.network;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each crash report request with its response code and duration.
 */
public class CrashReportInterceptor implements Interceptor {
    private static final String TAG = "CrashReportInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // elapsedRealtime is monotonic, so clock changes do not distort the duration.
        long start = SystemClock.elapsedRealtime();
        try {
            Response response = chain.proceed(request);
            // The duration covers everything after this interceptor, including the network round
            // trip.
            Log.d(TAG, request.url() + " -> " + response.code() + " in " + (SystemClock.elapsedRealtime() - start) + "ms");
            return response;
        } catch (IOException e) {
            Log.e(TAG, request.url() + " failed: " + e.getMessage());
            // The exception is rethrown so that the caller's own failure handling still runs.
            throw e;
        }
    }
}
