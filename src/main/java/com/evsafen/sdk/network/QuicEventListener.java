/*
 * Records per-call timing and network-environment data from OkHttp event callbacks and logs each
 * finished call's model as one Jackson-serialized key-value entry. callStart creates a model,
 * stores it in a static map keyed by the Call, and fills the network fields from NetworkUtils. The
 * stage callbacks store millisecond offsets from callStart. callEnd and callFailed trigger
 * reportCall, which removes the model and logs it. Unlike the OkHttp metrics listener, it tracks
 * every call with no URL exclusions, reports on every callEnd, and keeps no header or body byte
 * counts.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.NetworkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class QuicEventListener extends EventListener {
    private static final String logTag = "quic_log";
    @Nullable
    private HttpDnsResolver httpDns;
    /**
     * Static and separate from the OkHttp listener's map. Entries are added in callStart and
     * removed only in reportCall, and callbacks for untracked calls return early.
     */
    private static Map<Call, QuicRequestModel> pendingRequests = new ConcurrentHashMap<>();

    public QuicEventListener(@Nullable HttpDnsResolver httpDns) {
        this.httpDns = httpDns;
    }

    /**
     * 上报指标
     */
    private void reportCall(Call call) {
        // The atomic remove means only the first end callback for a call gets the model, so each
        // call is logged at most once.
        QuicRequestModel model = pendingRequests.remove(call);
        if (model == null) {
            return;
        }

        try {
            // The whole model is serialized, and under NON_NULL any stage that never fired is
            // omitted from the logged JSON.
            LogManager.logKeyValue(logTag, JsonMapperHolder.getMapper().writeValueAsString(model));
        } catch (JsonProcessingException e) {

        }
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    @GeneratedAnnotation
    public static class QuicRequestModel {
        public String url;
        public Integer code;
        public String location;
        public String contentType;
        public String contentLength;
        public Long callStart;
        public Long dnsStart;
        public Long dnsEnd;
        public Long connectStart;
        public Long secureConnectStart;
        public Long secureConnectEnd;
        public Long connectionAcquired;
        public Long connectionReleased;
        public Long connectFailed;
        public Long connectEnd;
        public Long requestHeadersStart;
        public Long requestHeadersEnd;
        public Long requestBodyStart;
        public Long requestBodyEnd;
        public Long responseHeadersStart;
        public Long responseHeadersEnd;
        public Long responseBodyStart;
        public Long responseBodyEnd;
        public Long callFailed;
        public Long callEnd;
        public String errorMessage;
        public Boolean fromHttpDns;
        public String targetIp;

        public String netType;
        public Integer rssi;
        public String dns;// 当前默认DNS服务器地址
        public String ip;// 网卡绑定的IP地址
        public String subnetMask;
        public String gateway;
        public String ssid;// Wi-Fi网络名
        public String bssid;// Wi-Fi接入点硬件地址
    }


    @Override
    public void callEnd(Call call) {

        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // There is no redirect check, so every callEnd for a tracked call is logged at once.
        model.callEnd = System.currentTimeMillis() - model.callStart;
        reportCall(call);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {

        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.callFailed = System.currentTimeMillis() - model.callStart;
        // The full stack trace is stored as the error message, not just the exception's message.
        PrintWriter pw = null;
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ioe.printStackTrace(pw);
            model.errorMessage = sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both writers are closed in finally, so they are released even if printing the trace
            // throws.
            try {
                if (pw != null) {
                    pw.close();
                }
                if (sw != null) {
                    sw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        reportCall(call);

    }

    @Override
    public void callStart(Call call) {
        // No URL is excluded, so every call through this listener gets a model.
        QuicRequestModel model = new QuicRequestModel();
        model.callStart = System.currentTimeMillis();
        model.url = call.request().url().toString();
        pendingRequests.put(call, model);
        // The network data is queried directly from NetworkUtils on every call start, on the
        // thread that runs the callback, rather than read from a cache.
        Context applicationContext = ApplicationUtil.getContext();
        String netType = NetworkUtils.getNetworkType(applicationContext);
        model.netType = netType;
        // An empty network type skips the address lookups, and the DNS, subnet mask and gateway
        // are read only on API 21 and above.
        if (!TextUtils.isEmpty(netType)) {
            model.ip = NetworkUtils.getLocalIpAddress(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                model.dns = NetworkUtils.joinWithSpaces(NetworkUtils.getDnsServers(applicationContext));
                model.subnetMask = NetworkUtils.getEthernetSubnetMask(applicationContext);
                model.gateway = NetworkUtils.joinWithSpaces(NetworkUtils.getGateways(applicationContext));
            }
        }
        // The Wi-Fi fields are filled only when the type equals exactly "WiFi".
        if ("WiFi".equals(netType)) {
            model.ssid = NetworkUtils.getWifiSsid(applicationContext);
            model.bssid = NetworkUtils.getWifiBssid(applicationContext);
            model.rssi = NetworkUtils.getWifiRssi(applicationContext);
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {

        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {

        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // Route retries fire connect callbacks again, so these fields keep the latest attempt's
        // offset.
        model.connectFailed = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {

        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectStart = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {

        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectionAcquired = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectionReleased = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // Pairs with the reset in dnsStart, so the flag covers only this lookup window.
        model.fromHttpDns = httpDns != null && httpDns.takeFallbackFlag();
        model.targetIp = inetAddressList.toString();
        model.dnsEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void dnsStart(Call call, String domainName) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        if (httpDns != null) {
            httpDns.resetFallbackFlag();
        }
        model.dnsStart = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestBodyStart(Call call) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyStart = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestHeadersStart(Call call) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void responseBodyStart(Call call) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // Each response overwrites the code and headers, so the model holds the latest response;
        // the Location header is captured only for redirects.
        model.code = response.code();
        if (response.isRedirect()) {
            model.location = response.header("Location");
        }
        model.contentLength = response.header("Content-Length");
        model.contentType = response.header("Content-Type");
        model.responseHeadersEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersStart(Call call) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.responseHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void secureConnectStart(Call call) {
        QuicRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectStart = System.currentTimeMillis() - model.callStart;
    }
}
