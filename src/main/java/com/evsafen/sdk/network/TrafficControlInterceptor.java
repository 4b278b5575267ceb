/*
 * Holds back non-essential OkHttp calls while traffic control is on. Requests carrying the
 * Essential-Request header always pass. Other requests sleep 5 seconds and then fail with an
 * IOException. Enabling the flag also cancels running calls on the shared client that lack the
 * header, and install adds this interceptor to that client.
 */
package com.evsafen.sdk.network;

import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 强网流控
 */
public class TrafficControlInterceptor implements Interceptor {

    public static final String ESSENTIAL_REQUEST_HEADER = "Essential-Request";
    /**
     * Static, so one switch governs every instance.
     */
    private static boolean trafficControlEnabled = false;
    private static final int DEFAULT_WAIT_TIME = 5000;

    public static void setTrafficControlEnabled(boolean enabled){
        trafficControlEnabled = enabled;
        if(!trafficControlEnabled) return;
        OkHttpClient okHttpClient = OkHttpClientProvider.getClient();
        // 取消正在执行的非必要请求
        for(Call call : okHttpClient.dispatcher().runningCalls()){
            // Only the header's presence is checked; any value, even empty, marks the call as
            // essential.
            if(null == call.request().header(ESSENTIAL_REQUEST_HEADER)){
                call.cancel();
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (trafficControlEnabled && null == request.header(ESSENTIAL_REQUEST_HEADER)) {
            try {
                // The IOException is thrown only after a full sleep. If the sleep is interrupted,
                // the catch swallows it and the request proceeds normally.
                Thread.sleep(DEFAULT_WAIT_TIME);
                throw new IOException("Network traffic control timeout after " + DEFAULT_WAIT_TIME + " ms");
            } catch (InterruptedException ignore) {
            }
        }
        return chain.proceed(request);
    }

    public static void install() {
        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                builder.addInterceptor(new TrafficControlInterceptor());
                return builder.build();
            }
        });
    }
}
