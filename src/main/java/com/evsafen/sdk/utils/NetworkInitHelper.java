/*
 * At application creation, through the @OnApplicationCreate hook, registers a UELogHelper
 * collector that puts DeviceUtils.getDeviceUuid() under "device_id" in the JSON object it is
 * given. It also reconfigures the shared OkHttp client with an interceptor that adds a "ws_cell"
 * header built from DeviceUtils.getCellInfo() to each request passing through it.
 */
package com.evsafen.sdk.utils;

import android.app.Application;

import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.sdk.bean.CellInfo;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInitHelper {
    @OnApplicationCreate
    public static void init(Application app) {
        UELogHelper.addCollector(new UELogHelper.UELogCollector() {
            @Override
            public void collect(JSONObject extra) {
                try {
                    // A JSONException from put is swallowed, so a failure only drops this one
                    // field.
                    extra.put("device_id", DeviceUtils.getDeviceUuid());
                } catch (JSONException ignored) {
                }
            }
        });
        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder client) {
                return client.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        CellInfo cellInfo;
                        try {
                            // Any Throwable from reading cell data sends the original request
                            // unchanged, so a cell lookup failure never blocks the network call.
                            cellInfo = DeviceUtils.getCellInfo();
                        } catch (Throwable e) {
                            // ignore any exception
                            return chain.proceed(chain.request());
                        }

                        // A null CellInfo, for example without location permission, still yields
                        // the header with an empty value.
                        String cellString = buildCellHeader(cellInfo);
                        // addHeader appends rather than replaces, so a ws_cell header already on
                        // the request stays next to this one.
                        Request modified = chain.request().newBuilder()
                                .addHeader("ws_cell",
                                        cellString)
                                .build();
                        return chain.proceed(modified);
                    }
                }).build();
            }
        });
    }

    /**
     * Produces "mcc:<mcc>,mnc:<mnc>,cid:<cid>,lac:<lac>"; mcc "123", mnc "45", cid 100 and lac 7
     * give "mcc:123,mnc:45,cid:100,lac:7", and null input gives "".
     */
    private static String buildCellHeader(CellInfo cellInfo) {
        if (cellInfo == null) {
            return "";
        }
        return "mcc:" + cellInfo.mcc + ",mnc:" + cellInfo.mnc + ",cid:" +
                cellInfo.cid + ",lac:" + cellInfo.lac;
    }
}
