/*
 * Collects per-call HTTP timing, size and network-environment metrics from OkHttp's event
 * callbacks and logs one JSON metrics event per finished call. callStart creates a model and
 * stores it in a static map keyed by the Call. The other callbacks look that model up and write
 * the elapsed milliseconds since callStart into their own field. callEnd or callFailed then hands
 * the call to reportCall. reportCall removes the model and flattens it into a JSON event. callEnd
 * holds back the report when the recorded response is a redirect the client would follow, and
 * leaves the model in the map.
 */
package com.evsafen.sdk.network;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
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
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpEventListener extends EventListener {
    private static final String logTag = "okhttp_log";
    private static final int expiryMs = 10 * 60 * 1000;
    @Nullable
    private HttpDnsResolver httpDns;
    /**
     * Read only inside isRedirectFollowable, at callEnd time, so the client's current redirect
     * settings decide the outcome; a null provider or client means the redirect is treated as not
     * followable.
     */
    private ClientProvider clientProvider;
    /**
     * Static, so it is shared by every listener instance. Entries are added only by callStart and
     * removed only by reportCall. Every other callback returns early when its call has no entry,
     * which covers excluded URLs and calls already reported.
     */
    protected static Map<Call, OkHttpRequestModel> pendingRequests = new ConcurrentHashMap<>();

    public OkHttpEventListener(@Nullable HttpDnsResolver httpDns, ClientProvider clientProvider) {
        this.httpDns = httpDns;
        this.clientProvider = clientProvider;
    }

    /**
     * Returns true only when the final recorded response is a 3xx with a Location header that the
     * configured client would follow. Example: a 302 with Location "/b" on an http request
     * resolves to an http URL with the same scheme, so the result is true.
     */
    private boolean isRedirectFollowable(OkHttpRequestModel model, Call call) {
        try {
            if (model.code < 300 || model.code > 399 || TextUtils.isEmpty(model.location)) {
                return false;
            }
            // 307 and 308 keep the request method, so only GET and HEAD redirects of those codes
            // count as followable here; a POST answered with 307 is reported at once.
            if (model.code == 307 || model.code == 308) {
                String method = call.request().method();
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    return false;
                }
            }
            if (clientProvider == null) {
                return false;
            }
            OkHttpClient client = clientProvider.getClient();
            if (client == null) {
                return false;
            }
            if (!client.followRedirects()) {
                return false;
            }
            // HttpUrl.get throws on a malformed URL, and resolve returns null for an unusable
            // Location value; both cases end in false.
            HttpUrl requestUrl = HttpUrl.get(model.url);
            HttpUrl locationUrl = requestUrl.resolve(model.location);
            if (locationUrl == null) {
                return false;
            }
            // A scheme change, such as http to https, is followed only when the client also allows
            // SSL redirects.
            if (requestUrl.scheme().equals(locationUrl.scheme())) {
                return true;
            }
            return client.followSslRedirects();
        } catch (Throwable t) {
            // Any exception is logged and treated as not followable, so the call is still reported
            // rather than left in the map.
            LogManager.logDebug("okhttp_log_error", "check_redirect_error", t);
        }
        return false;
    }

    @Override
    public void callEnd(Call call) {

        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // The end offset is stored before the redirect check, so it is already on the model even
        // when reporting is skipped.
        model.callEnd = System.currentTimeMillis() - model.callStart;
        if (isRedirectFollowable(model, call)) {
            return;
        }
        reportCall(call);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // Only the exception's message is kept, and it may be null; the stack trace is not stored.
        model.callFailed = System.currentTimeMillis() - model.callStart;
        model.errorMessage = ioe.getMessage();
        reportCall(call);

    }

    @Override
    public void callStart(Call call) {
        Request request = call.request();
        HttpUrl url = request.url();
        // Excluded calls never get a model, so all of their later callbacks become no-ops and
        // nothing is reported for them.
        if (isExcludedUrl(url)) {
            return;
        }
        OkHttpRequestModel model = new OkHttpRequestModel();
        // This is the only absolute value, in epoch milliseconds. Every other timestamp is an
        // offset from it: a call started at 1,000,000 whose DNS lookup ends at 1,000,045 gets
        // dnsEnd = 45.
        model.callStart = System.currentTimeMillis();
        model.url = url.toString();
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            try {
                // OkHttp returns -1 when the body length is unknown. Both calls can throw
                // IOException, which is logged; the fields not reached stay null and the call is
                // still tracked.
                model.requestContentLength = requestBody.contentLength();
                MediaType mediaType = requestBody.contentType();
                if (mediaType != null) {
                    model.requestContentType = mediaType.toString();
                }
                Headers headers = request.headers();
                if (headers != null) {
                    // The header byte count sits inside the body branch, so calls without a
                    // request body never get a headerSent value.
                    model.requestHeaderLength = headers.byteCount();
                }
            } catch (IOException e) {
                LogManager.logInfo(logTag, ThrowableFormatter.formatThrowable(e));
            }
        }
        // The model is registered before the network lookups, which then fill the same object, so
        // their values still reach the report.
        pendingRequests.put(call, model);
        String netType = NetworkInfoCache.getInstance().getNetType();
        model.netType = netType;
        // An empty network type skips every address lookup. The DNS, subnet mask and gateway
        // fields are read only on API 21 and above.
        if (!TextUtils.isEmpty(netType)) {
            model.ip = NetworkInfoCache.getInstance().getIp();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                model.dns = NetworkInfoCache.getInstance().getDns();
                model.subnetMask = NetworkInfoCache.getInstance().getSubnetMask();
                model.gateway = NetworkInfoCache.getInstance().getGateway();
            }
        }

        // The Wi-Fi name, access point and signal strength are read only when the cached type
        // equals exactly "WiFi".
        if ("WiFi".equals(netType)) {
            model.ssid = NetworkInfoCache.getInstance().getSsid();
            model.bssid = NetworkInfoCache.getInstance().getBssid();
            model.rssi = NetworkInfoCache.getInstance().getRssi();
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {

        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {

        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectFailed = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {

        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // OkHttp can try several routes per call, and each try fires connectStart and possibly
        // connectFailed again, so these fields hold the latest attempt's offset.
        model.connectStart = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {

        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectionAcquired = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void connectionReleased(Call call, Connection connection) {

        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.connectionReleased = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // dnsStart resets the resolver's fallback flag and this line takes it, so the value
        // reflects whatever the resolver recorded between the two calls.
        model.fromHttpDns = httpDns != null && httpDns.takeFallbackFlag();
        // Holds the List's toString form of every resolved address, not a single chosen IP.
        model.targetIp = inetAddressList.toString();
        model.dnsEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void dnsStart(Call call, String domainName) {
        OkHttpRequestModel model = pendingRequests.get(call);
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
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // reportMetrics prefers this value over requestHeadersEnd for "reqEnd", so requests with a
        // body report the end of the body upload.
        model.requestBodyEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestBodyStart(Call call) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyStart = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void requestHeadersStart(Call call) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void responseBodyStart(Call call) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        // Each call to this method overwrites the code, location and header fields, so the model
        // holds the latest response's values.
        model.code = response.code();
        if (response.isRedirect()) {
            // The Location header is captured only for redirect responses; isRedirectFollowable
            // relies on it being empty otherwise.
            model.location = response.header("Location");
        }
        // The header is kept as the raw string and parsed into a number only in reportMetrics.
        model.contentLength = response.header("Content-Length");
        model.contentType = response.header("Content-Type");
        model.responseHeadersEnd = System.currentTimeMillis() - model.callStart;
        Headers headers = response.headers();
        if (headers != null) {
            model.responseHeaderLength = headers.byteCount();
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.responseHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectEnd = System.currentTimeMillis() - model.callStart;

    }

    @Override
    public void secureConnectStart(Call call) {
        OkHttpRequestModel model = pendingRequests.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectStart = System.currentTimeMillis() - model.callStart;
    }

    /**
     * Boxed fields stay null for stages that never fired; under the Jackson NON_NULL rule, null
     * fields are left out when Jackson serializes the model. Timing fields are millisecond offsets
     * from callStart.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @GeneratedAnnotation
    public static class OkHttpRequestModel {
        public String url;
        public Integer code;
        public String location;
        public String contentType;
        public String contentLength;

        public Long requestContentLength; // 请求体大小
        public String requestContentType; // 请求体类型
        public Long responseHeaderLength; // 响应头大小
        public Long requestHeaderLength; // 请求头大小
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

    /**
     * Supplies the client at check time instead of holding it, so redirect settings are read when
     * each call ends.
     */
    public interface ClientProvider {
        OkHttpClient getClient();
    }

    /**
     * 上报指标
     */
    protected void reportCall(Call call) {
        // ConcurrentHashMap.remove returns the model to only one caller, so a call is reported at
        // most once even if both end callbacks reach this point.
        OkHttpRequestModel model = pendingRequests.remove(call);
        if (model == null) {
            return;
        }

        try {
            HttpUrl url = call.request().url();
            // Only the host and encoded path are reported; the query string and scheme are
            // dropped.
            reportMetrics(model, url.host(), url.encodedPath());
        } catch (Throwable t) {
            LogManager.logDebug("okhttp_log_error", "send_error", t);
        }
    }

    /**
     * Returns true for calls that must not be measured: one fixed resolver host, the UE log upload
     * endpoint, and the internal log path.
     */
    public boolean isExcludedUrl(HttpUrl url) {
        // PDNS域名
        if ("119.29.29.29".equals(url.host())) {
            return true;
        }

        // 内部UE日志上报
        HttpUrl uploadUrl = UELogHelper.getInstance().getUploadUrl();
        // This is a plain string-prefix test on the full URL, so any URL that starts with the
        // upload URL's text is excluded.
        if (url.toString().startsWith(uploadUrl.toString())) {
            return true;
        }

        // 内部日志
        return url.encodedPath().startsWith("/stat/app/log");
    }

    /**
     * Builds the "http_metrics" event from the model plus the host and path, then writes it
     * through LogManager.
     */
    private void reportMetrics(OkHttpRequestModel model, String host, String path) {
        JSONObject metricsJson = new JSONObject();
        JSONObject extraJson = new JSONObject();
        // The Boolean HTTP-DNS flag becomes 1 or 0, and null counts as 0; the network fields go
        // into a nested "extra" object.
        JsonUtil.put(extraJson,
                "hdns", (model.fromHttpDns != null && model.fromHttpDns) ? 1 : 0,
                "type", model.netType,
                "rssi", model.rssi,
                "ssid", model.ssid);
        // A failure offset wins over its success counterpart for "connectEnd" and "end", and body
        // offsets win over header offsets for "reqEnd" and "resEnd". A non-numeric Content-Length
        // makes Long.parseLong throw; reportCall catches that, so no event is logged for the call.
        JsonUtil.put(metricsJson,
                "host", host,
                "path", path,
                "start", model.callStart,
                "dnsStart", model.dnsStart,
                "dnsEnd", model.dnsEnd,
                "connectStart", model.connectStart,
                "sslStart", model.secureConnectStart,
                "sslEnd", model.secureConnectEnd,
                "connectEnd", firstNonNull(model.connectFailed, model.connectEnd),
                "reqStart", model.requestHeadersStart,
                "reqEnd", firstNonNull(model.requestBodyEnd, model.requestHeadersEnd),
                "resStart", model.responseHeadersStart,
                "resEnd", firstNonNull(model.responseBodyEnd, model.responseHeadersEnd),
                "end", firstNonNull(model.callFailed, model.callEnd),
                "code", model.code,
                "error", model.errorMessage,
                "headerSent", model.requestHeaderLength,
                "bodySent", model.requestContentLength,
                "bodyReceived", TextUtils.isEmpty(model.contentLength) ? null : Long.parseLong(model.contentLength),
                "headerReceived", model.responseHeaderLength,
                "extra", extraJson
        );

        // The metrics are wrapped in an envelope whose entry_key names the event type.
        JSONObject event = new JSONObject();
        JsonUtil.put(event,
                "entry_key", "http_metrics",
                "entry_detail", metricsJson);
        LogManager.logJson(event);
    }

    /**
     * Returns the first non-null argument, or null if all are null. Example: firstNonNull(null,
     * 80L) gives 80, so a call with no connectFailed reports connectEnd as 80.
     */
    private Object firstNonNull(Object... objects) {
        if (objects == null) {
            return null;
        }
        for (Object obj : objects) {
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    private int getDomainLevel(String domain) {
        if (domain == null) {
            return 0;
        }
        String[] segments = domain.split("\\.");
        return (segments.length + 1) / 4;
    }

}
