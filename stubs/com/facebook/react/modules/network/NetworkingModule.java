// Stand-in for React Native's NetworkingModule (0.63 fork), JS name "Networking": what JavaScript's fetch and
// XMLHttpRequest call. A request is built from JS's method, URL, headers and body (a "string" payload), handed to the
// app's RequestInterceptors with this React context (an interceptor may take it over), else sent with the app's shared
// client; JS is answered with RN's events didReceiveNetworkResponse, didReceiveNetworkData ("text" as is, "base64"
// encoded) and didCompleteNetworkResponse (with the error on failure). On start it fills the shared client's
// ReactCookieJarContainer with a JavaNetCookieJar over the cookie store of ForwardingCookieHandler.
package com.facebook.react.modules.network;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.obdetro.tool.RequestInterceptors;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class NetworkingModule extends ReactContextBaseJavaModule {

    private final ForwardingCookieHandler mCookieHandler;
    private final ReactCookieJarContainer mCookieJarContainer;
    private final Map<Integer, Call> mCalls = new ConcurrentHashMap<>();

    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mCookieHandler = new ForwardingCookieHandler(reactContext);
        // a client that ReactHostManager.init didn't give a container keeps its own jar
        CookieJar jar = OkHttpClientProvider.getClient().cookieJar();
        mCookieJarContainer = jar instanceof ReactCookieJarContainer ? (ReactCookieJarContainer) jar : null;
    }

    @Override
    public String getName() {
        return "Networking";
    }

    @Override
    public void initialize() {
        if (mCookieJarContainer != null) {
            mCookieJarContainer.setCookieJar(new JavaNetCookieJar(mCookieHandler));
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        for (Call call : mCalls.values()) {
            call.cancel();
        }
        if (mCookieJarContainer != null) {
            mCookieJarContainer.removeCookieJar();
        }
    }

    /**
     * useIncrementalUpdates is ignored: the whole body comes in one didReceiveNetworkData event,
     * where RN streams text in didReceiveNetworkIncrementalData events.
     */
    @ReactMethod
    public void sendRequest(String method, String url, double requestIdAsDouble, ReadableArray headers, ReadableMap data,
            final String responseType, boolean useIncrementalUpdates, double timeoutAsDouble, boolean withCredentials) {
        final int requestId = (int) requestIdAsDouble;
        Request.Builder builder = new Request.Builder();
        Headers requestHeaders;
        try {
            builder.url(url);
            Headers.Builder headersBuilder = new Headers.Builder();
            for (int i = 0; headers != null && i < headers.size(); i++) {
                ReadableArray header = headers.getArray(i);
                headersBuilder.add(header.getString(0), header.getString(1));
            }
            requestHeaders = headersBuilder.build();
            builder.headers(requestHeaders);
            String contentType = requestHeaders.get("Content-Type");
            // Only a "string" payload is sent; RN also sends "uri", "formData" and "base64"
            // payloads, which here go out empty or bodiless.
            if (data != null && data.hasKey("string") && HttpMethod.permitsRequestBody(method)) {
                if (contentType == null) {
                    emit("didCompleteNetworkResponse", requestId, "Payload is set but no content-type header specified", false);
                    return;
                }
                builder.method(method, RequestBody.create(MediaType.parse(contentType), data.getString("string")));
            } else {
                builder.method(method, HttpMethod.requiresRequestBody(method) ? RequestBody.create(null, new byte[0]) : null);
            }
        } catch (RuntimeException e) {
            emit("didCompleteNetworkResponse", requestId, e.getMessage(), false);
            return;
        }
        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mCalls.remove(requestId);
                emit("didCompleteNetworkResponse", requestId, e.getMessage(), e instanceof SocketTimeoutException);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mCalls.remove(requestId);
                WritableMap responseHeaders = Arguments.createMap();
                for (String name : response.headers().names()) {
                    responseHeaders.putString(name, String.join(", ", response.headers(name)));
                }
                emit("didReceiveNetworkResponse", requestId, response.code(), responseHeaders, response.request().url().toString());
                try {
                    // Every responseType but "base64", "blob" included, gets the body as text; RN
                    // first lets registered response handlers read it.
                    emit("didReceiveNetworkData", requestId, "base64".equals(responseType)
                            ? Base64.encodeToString(response.body().bytes(), Base64.NO_WRAP) : response.body().string());
                    emit("didCompleteNetworkResponse", requestId, null);
                } catch (IOException e) {
                    emit("didCompleteNetworkResponse", requestId, e.getMessage(), e instanceof SocketTimeoutException);
                }
            }
        };
        if (RequestInterceptors.getInstance().dispatch(getReactApplicationContext(), builder, callback)) {
            return;
        }
        Call.Factory factory = OkHttpClientProvider.createCallFactory((int) timeoutAsDouble, requestHeaders, url);
        if (!withCredentials && factory instanceof OkHttpClient) {
            factory = ((OkHttpClient) factory).newBuilder().cookieJar(CookieJar.NO_COOKIES).build();
        }
        Call call = factory.newCall(builder.build());
        mCalls.put(requestId, call);
        call.enqueue(callback);
    }

    @ReactMethod
    public void abortRequest(double requestId) {
        Call call = mCalls.remove((int) requestId);
        if (call != null) {
            call.cancel();
        }
    }

    @ReactMethod
    public void clearCookies(Callback callback) {
        mCookieHandler.clearCookies(callback);
    }

    private void emit(String eventName, Object... args) {
        WritableArray event = Arguments.fromJavaArgs(args);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
    }
}
