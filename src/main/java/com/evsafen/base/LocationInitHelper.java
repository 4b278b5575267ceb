/*
 * Adds location data to the app once the application is created, working on a PerformanceTrace
 * async task. It registers the shared LocationFetcher as an app-state listener. It also makes each
 * UE log carry the current location text as "gps" and adds an interceptor that sends it as the
 * "ws_gps" header on every OkHttp request.
 */
package com.evsafen.base;

import android.app.Application;

import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.StringUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class LocationInitHelper {
    @OnApplicationCreate
    public static void init(final Application application) {
        PerformanceTrace.runAsync(new Runnable() {
            @Override
            public void run() {
                // The fetcher is created with the application context and receives app-state
                // changes from AppStateUtil.
                AppStateUtil.addListener(LocationFetcher.getInstance(application.getApplicationContext()));

                UELogHelper.addCollector(new UELogHelper.UELogCollector() {
                    @Override
                    public void collect(JSONObject attrs) {
                        try {
                            // A JSONException is swallowed, so the log is sent without "gps" in
                            // that case.
                            attrs.put("gps", LocationFetcher.getLocationText());
                        } catch (JSONException e) {
                        }
                    }
                });

                // Rebuilds the shared client with one more interceptor. The location is read per
                // request, not once here.
                OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
                    @Override
                    public OkHttpClient replace(OkHttpClient.Builder builder) {
                        builder.addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // A null location is sent as an empty header value through
                                // StringUtil.nullToEmpty.
                                return chain.proceed(chain.request().newBuilder()
                                        .addHeader("ws_gps", StringUtil.nullToEmpty(LocationFetcher.getLocationText()))
                                        .build());

                            }
                        });
                        return builder.build();
                    }
                });
            }
        }, "LocationInitHelper");

    }
}
