/*
 * Times each OkHttp call and reports it through WmonitorReporter as the network_request_duration
 * event. intercept measures wall-clock time around chain.proceed; if that throws an IOException,
 * it reports with a duration of -1 and rethrows. reportRequest skips the log-upload URL and then
 * builds the report on the main thread. The report holds a tracking JSON with host plus path,
 * network type, status code and the optional flag set by tagRequest. For failed calls or calls
 * over 200 ms it adds a monitor JSON with error details, the query string and Wi-Fi SSID and RSSI.
 */
package com.evsafen.sdk.network;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.errors.support.WifiUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对okHttp请求进行时间统计
 */
public class RequestTimingInterceptor implements Interceptor {

    public static final String DURATION_EVENT = "network_request_duration";
    private static final String CATEGORY = "network";

    /**
     * 标记格外的请求信息
     * @param reqBuilder 请求reqBuilder
     * @param flag 标记文案
     */
    public static void tagRequest(Request.Builder reqBuilder, String flag) {
        // A null or empty flag leaves the builder untagged.
        if (TextUtils.isEmpty(flag)) {
            return;
        }
        // Stored under the RequestTag class key, which reportRequest uses to read it back.
        reqBuilder.tag(RequestTag.class, new RequestTag(flag));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final long startTime = System.currentTimeMillis();
        final Request request = chain.request();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // Failure path: no response, duration -1. The non-null exception still triggers the
            // extra monitor fields even though -1 is not above 200.
            reportRequest(request, null, e, -1);
            throw e;
        }
        final long consume = System.currentTimeMillis() - startTime;

        // Uses the request carried by the response, which reflects changes made further down the
        // chain, rather than the one passed in.
        reportRequest(response.request(), response, null, consume);
        return response;
    }

    private static void reportRequest(Request request, Response response, @Nullable Exception e, long consumeTime) {
        // Skips the log upload endpoint, so uploading these reports does not create reports of its
        // own.
        if(request.url().equals(UELogHelper.getInstance().getUploadUrl())){
            // filter request of upload log
            return;
        }
        final String host = request.url().host();
        // Report building is posted to the main thread, so intercept returns without waiting for
        // it; request, response and e are captured as they are.
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // For example, host api.example.com with path /v1/items gives
                // "api.example.com/v1/items"; the query string appears only in the monitor JSON.
                String method = host + request.url().encodedPath();
                // track json
                JSONObject trackJson = new JSONObject();

                String netWorkType;
                // Codes 0 to 5 map to names; any other code is reported as UNKNOWN, and only
                // "WIFI" enables the SSID and RSSI fields below.
                switch (NetworkUtils.getNetworkTypeCode()){
                    case 0:
                        netWorkType = "NULL";
                        break;
                    case 1:
                        netWorkType = "WIFI";
                        break;
                    case 2:
                        netWorkType = "2G";
                        break;
                    case 3:
                        netWorkType = "3G";
                        break;
                    case 4:
                        netWorkType = "4G";
                        break;
                    case 5:
                        netWorkType = "5G";
                        break;
                    default:
                        netWorkType = "UNKNOWN";
                        break;
                }

                try {
                    trackJson.put("url", method);
                    trackJson.put("networkType", netWorkType);
                    if (response != null) {
                        trackJson.put("code", response.code());
                    }

                    RequestTag tag = request.tag(RequestTag.class);
                    if (tag != null){
                        // Stores the tag object itself; it serializes through toString as the flag
                        // text.
                        trackJson.put("extraMessage", tag);
                    }
                } catch (JSONException ignore) {
                }


                // 对于网络请求失败或耗时过长的情况添加更多的维度
                JSONObject monitorJson = null;
                // A successful 150 ms call sends monitorJson as null. A successful 250 ms call
                // gets only the query and Wi-Fi fields, and a failed call also gets the error
                // fields.
                if (e != null || consumeTime > 200) {
                    monitorJson = new JSONObject();
                    if (e != null) {
                        try {
                            monitorJson.put("errMessage", e.getMessage());
                            StackTraceElement[] stackTraceElements;
                            // If reading the stack trace throws a NullPointerException, an empty
                            // array is used, which produces "no stacktrace".
                            try {
                                stackTraceElements = e.getStackTrace();
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                                stackTraceElements = new StackTraceElement[0];
                            }
                            StringBuilder sb = new StringBuilder();
                            if (stackTraceElements.length > 0) {
                                for (StackTraceElement ste : stackTraceElements) {
                                    // One frame per line, separated by CRLF.
                                    sb.append(ste.toString()).append("\r\n");
                                }
                            } else {
                                sb.append("no stacktrace");
                            }
                            monitorJson.put("errStackTrace", sb.toString());
                        } catch (JSONException ignore) {
                        }
                    }
                    try {
                        monitorJson.put("query", request.url().encodedQuery());
                        if ("WIFI".equals(netWorkType)) {
                            // The "" prefix turns a null SSID into the text "null" instead of
                            // omitting the key.
                            monitorJson.put("ssid", "" + WifiUtils.getSsid(ApplicationUtil.getApplication()));
                            monitorJson.put("rssi", WifiUtils.getRssi(ApplicationUtil.getApplication()));
                        }
                    } catch (JSONException ignore) {
                    }
                }

                // monitorJson is null for fast successful calls.
                WmonitorReporter.reportStatsData(DURATION_EVENT, consumeTime, trackJson, monitorJson);
            }
        });
    }

    /**
     * 请求接口额外信息
     */
    private static class RequestTag {
        /**
         * Flag text from tagRequest, returned unchanged by toString.
         */
        private final String value;

        @Override
        public String toString() {
            return value;
        }

        private RequestTag(String value) {
            this.value = value;
        }
    }

}
