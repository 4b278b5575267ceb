package com.obdetro.react.views.hywebview.plugin;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.utils.ResultCallback;
import com.obdetro.react.views.hywebview.HyWebView;

import org.json.JSONObject;

/**
 * Handler for the names JS registers: passes the page's request to JS as a "topMessage" event of
 * the web view (handlerName, callbackId, data as JSON text). When the page waits for an answer, a
 * callback is kept under callbackId; the manager's callback method completes it with a map of ret,
 * errcode, errmsg and data, which goes back to the page.
 */
public class WebViewJsHandler {

    public void handle(final BridgeRequest request) {
        // The request's web view must be a HyWebView, or this cast throws.
        final HyWebView webView = (HyWebView) request.webView;
        WritableMap event = Arguments.createMap();
        event.putString("handlerName", request.handlerName);
        event.putString("data", request.data == null ? null : request.data.toString());
        // A null or empty callbackId means the page wants no answer. No callback is stored, and
        // the event carries no callbackId.
        if (!TextUtils.isEmpty(request.callbackId)) {
            event.putString("callbackId", request.callbackId);
            webView.addCallback(request.callbackId, new ResultCallback<ReadableMap>() {
                @Override
                public void onResult(ReadableMap result) {
                    // Missing keys count as success: ret true, errcode 0, no errmsg. Data that is
                    // absent or null is sent as null.
                    boolean ret = !result.hasKey("ret") || result.getBoolean("ret");
                    int errcode = result.hasKey("errcode") ? result.getInt("errcode") : 0;
                    String errmsg = result.hasKey("errmsg") ? result.getString("errmsg") : null;
                    JSONObject data = result.hasKey("data") && !result.isNull("data")
                            ? new JSONObject(result.getMap("data").toHashMap()) : null;
                    request.bridge.sendResponse(request.callbackId, ret, errcode, errmsg, data, webView);
                }
            });
        }
        // The callback is stored before the event is sent, so it is in place before JS can answer.
        webView.getReactContext().getJSModule(RCTEventEmitter.class).receiveEvent(webView.getId(), "topMessage", event);
    }
}
