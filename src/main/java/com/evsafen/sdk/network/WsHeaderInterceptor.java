/*
 * Stamps every outgoing request with five ws_ headers: coordinate system "BD09", session id, pid,
 * vid and the Wi-Fi BSSID from NetworkInfoCache. Each header is removed before it is added, so a
 * value set by the caller is replaced and exactly one copy is sent. Null sources are sent as empty
 * strings.
 */
package com.evsafen.sdk.network;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.SessionIdHolder;
import com.evsafen.sdk.utils.StringUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class WsHeaderInterceptor implements Interceptor {

    private static final String COORDINATE_SYSTEM_HEADER = "ws_coordinate_system";
    private static final String SESSION_ID_HEADER = "ws_session_id";
    private static final String PID_HEADER = "ws_pid";
    private static final String VID_HEADER = "ws_vid";
    private static final String BSSID_HEADER = "ws_bssid";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The BSSID comes through the 20-second cache, so most requests do not query Wi-Fi; with
        // privacy disabled its supplier returns "".
        Request.Builder requestBuilder =
                request.newBuilder()
                        .removeHeader(COORDINATE_SYSTEM_HEADER)
                        .addHeader(COORDINATE_SYSTEM_HEADER, "BD09")
                        .removeHeader(SESSION_ID_HEADER)
                        .addHeader(SESSION_ID_HEADER, StringUtil.nullToEmpty(SessionIdHolder.getInstance().getSessionId()))
                        .removeHeader(PID_HEADER)
                        .addHeader(PID_HEADER, StringUtil.nullToEmpty(GlobalEnv.getPid()))
                        .removeHeader(VID_HEADER)
                        .addHeader(VID_HEADER, StringUtil.nullToEmpty(GlobalEnv.getVid()))
                        .removeHeader(BSSID_HEADER)
                        .addHeader(BSSID_HEADER, StringUtil.nullToEmpty(NetworkInfoCache.getInstance().getBssid()));


        return chain.proceed(requestBuilder.build());
    }
}
