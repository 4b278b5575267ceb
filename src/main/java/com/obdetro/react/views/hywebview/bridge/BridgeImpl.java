/*
 * Carries JSON messages both ways between native code and a WebView page. Incoming strings become
 * Js2AndroidParam. Each one either completes a waiting native request from pendingCallbacks or
 * reaches the HandlerRegistry as a BridgeRequest. Outgoing messages, replies and requests are
 * serialized, escaped and wrapped in a javascript: URL that calls _android2js on the page's bridge
 * object, and that URL is loaded on the main thread. A request expecting a reply registers its
 * callback under a generated "native"-prefixed id, which the page returns as responseId.
 */
package com.obdetro.react.views.hywebview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.beans.Js2AndroidParam;
import com.obdetro.react.views.hywebview.constant.BridgeConstants;
import com.obdetro.react.views.hywebview.plugin.BridgeRequest;
import com.obdetro.react.views.hywebview.plugin.HandlerRegistry;
import com.obdetro.react.views.hywebview.plugin.ResponseCallback;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BridgeImpl implements JsBridge {
    private static final String NATIVE_PREFIX = "native";
    private static final String TAG = "Bridge";
    private HandlerRegistry dispatcher;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by callbackId; entries are added in the main-thread task of sendRequest and removed
     * one at a time by handleMessage.
     */
    private Map<String, ResponseCallback> pendingCallbacks = new ConcurrentHashMap<>();

    public BridgeImpl(HandlerRegistry dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(WebView webView, String message) {
        try {
            BridgeRequest request = new BridgeRequest();
            Js2AndroidParam js2AndroidParam = JsonMapperHolder.getMapper().readValue(message, Js2AndroidParam
                    .class);
            // A non-empty responseId marks a reply to a native request rather than a new call from
            // the page.
            if (!TextUtils.isEmpty(js2AndroidParam.responseId)) {
                //Handle the response
                ResponseCallback callback = pendingCallbacks.remove(js2AndroidParam.responseId);
                // remove lets each reply fire its callback once; a repeat with the same id takes
                // the else branch.
                if (callback != null) {
                    callback.onResponse(js2AndroidParam.responseData);
                } else {
                    // With no waiting callback, the reply is still dispatched, using its
                    // responseId as callbackId and its responseData as data.
                    request.callbackId = js2AndroidParam.responseId;
                    request.data = js2AndroidParam.responseData;
                    request.handlerName = js2AndroidParam.handlerName;
                    request.webView = webView;
                    request.bridge = this;
                    dispatcher.dispatch(request);
                }
            } else {
                //Handle the action
                request.callbackId = js2AndroidParam.callbackId;
                request.data = js2AndroidParam.data;
                request.webView = webView;
                request.handlerName = js2AndroidParam.handlerName;
                request.bridge = this;
                dispatcher.dispatch(request);
            }
        } catch (IOException e) {
            // Unparsable JSON is only logged, and the page gets no answer.
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void sendMessage(final WebView webView, String handlerName, Android2JsParam.BaseData data) {
        try {
            // A fresh id is sent but no callback is stored, so any reply carrying it goes to the
            // dispatcher.
            Android2JsParam param = BridgeData.buildRequest(handlerName, NATIVE_PREFIX + UUID.randomUUID()
                    .toString(), data);
            final String url = buildJsCall(JsonMapperHolder.getMapper().writeValueAsString(param));
            // WebView calls belong on the main looper, so loading is posted there, while
            // serialization stays on the caller's thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(url);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void sendResponse(String callbackId, boolean ret, int errcode, String errmsg, JSONObject data, final WebView
            webView) {

        // callbackId is the id the page sent with its request; it goes back as responseId so the
        // page can match the reply.
        final String url;
        if (ret) {
            url = buildJsCall(BridgeData.buildSuccessResponse(callbackId, data).toString());
        } else {
            url = buildJsCall(BridgeData.buildErrorResponse(callbackId, errcode, errmsg, data).toString());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    @Override
    public void sendRequest(String handlerName
            , final WebView webView
            , final ResponseCallback callback
            , Android2JsParam.BaseData data) {
        try {
            final String callbackId = NATIVE_PREFIX + UUID.randomUUID().toString();
            Android2JsParam param = BridgeData.buildRequest(handlerName, callbackId, data);
            final String url = buildJsCall(JsonMapperHolder.getMapper().writeValueAsString(param));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // In the same main-thread task, the URL is loaded, then start() runs and the
                    // callback is registered under callbackId.
                    webView.loadUrl(url);
                    if (callback != null) {
                        callback.start();
                        pendingCallbacks.put(callbackId, callback);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Makes the JSON safe inside a single-quoted JavaScript string by escaping quotes,
     * backslashes, form feeds and line breaks so they cannot end the literal. For example, a JSON
     * value holding the two characters \n becomes \\n, so the page string again holds \n. Null or
     * empty input is returned unchanged.
     */
    private String escapeJs(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        int l = str.length();
        // Twice the length covers the worst case, in which every character gains a backslash.
        StringBuilder sb = new StringBuilder(l * 2);
        for (int i = 0; i < l; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\'':
                    // escape single quote
                    sb.append("\\'");
                    break;
                case '\\':
                    // escape backslash
                    sb.append("\\\\");
                    break;
                case '\f':
                    // escape form feed
                    sb.append("\\f");
                    break;
                case '\n':
                    // escape newline
                    sb.append("\\n");
                    break;
                case '\r':
                    // escape carriage return
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Produces, for example, javascript:WebViewJavascriptBridge._android2js('{...}') with the
     * escaped JSON as the single argument.
     */
    private String buildJsCall(String json) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append(BridgeConstants.JS_BRIDGE_NAME);
        sb.append("._android2js");
        sb.append(String.format("('%s')", escapeJs(json)));
        return sb.toString();
    }
}
