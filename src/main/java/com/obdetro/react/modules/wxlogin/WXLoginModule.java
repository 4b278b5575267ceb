/*
 * Runs WeChat login (SendAuth) for JavaScript as module RNXWXLogin and returns the result through
 * a single pending callback held in a static field. auth stores the callback and sends the
 * request; the public onAuthResult(SendAuth.Resp), called from outside this class, maps the
 * response and clears the callback. Because the field is static, at most one login is pending
 * across all instances: a new auth call first answers the old callback with -100, and resuming the
 * host while one is still pending answers it with -2. A callback is set to null right after it is
 * invoked.
 */
package com.obdetro.react.modules.wxlogin;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信登录相关功能
 */

public class WXLoginModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Callback of the login in progress, or null when none is pending.
     */
    private static Callback sAuthCallback;

    private static final String KEY_SCOPE = "scope";
    private static final String KEY_STATE = "state";

    /**
     * 重复调用
     */
    private static final int CODE_DUPLICATE_CALL = -100;

    public WXLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * A null response gives an empty map with no errCode key.
     */
    @NonNull
    private static WritableMap getResultMap(SendAuth.Resp resp) {
        WritableMap writableMap = Arguments.createMap();
        if (resp != null) {
            writableMap.putInt("errCode", resp.errCode);
            writableMap.putString("code", resp.code);
            writableMap.putString("state", resp.state);
            writableMap.putString("lang", resp.lang);
            writableMap.putString("country", resp.country);
        }
        return writableMap;
    }

    /**
     * Ignored when nothing is pending, for example a response after onHostResume or a newer auth
     * call already answered the callback.
     */
    public static void onAuthResult(SendAuth.Resp resp) {
        if (sAuthCallback == null) {
            return;
        }
        WritableMap writableMap = getResultMap(resp);
        sAuthCallback.invoke(writableMap);
        sAuthCallback = null;
    }

    /**
     * Invokes sAuthCallback directly, so callers check it is non-null first, as both call sites
     * do.
     */
    private static void onAuthResult(int errCode){
        WritableMap writableMap = getResultMap(errCode);
        sAuthCallback.invoke(writableMap);
        sAuthCallback = null;
    }

    @NonNull
    private static WritableMap getResultMap(final int errCode) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("errCode", errCode);
        return writableMap;
    }

    @Override
    public String getName() {
        return "RNXWXLogin";
    }

    @ReactMethod
    public void auth(ReadableMap authInfo, Callback cb) {
        // A null authInfo is answered at once as cancelled (-2), without initializing or calling
        // WeChat.
        if (authInfo == null) {
            cb.invoke(getResultMap(-2));
            return;
        }
        WXApiManager.init(getReactApplicationContext());
        SendAuth.Req req = new SendAuth.Req();
        if (authInfo.hasKey(KEY_SCOPE)) {
            req.scope = authInfo.getString(KEY_SCOPE);
        }
        if (authInfo.hasKey(KEY_STATE)) {
            req.state = authInfo.getString(KEY_STATE);
        }
        IWXAPI api = WXApiManager.getApi();
        // When getApi returns null, nothing is sent and cb is neither stored nor invoked.
        if (api != null) {
            // The earlier caller gets -100 before its callback is replaced, so it is not left
            // waiting.
            if (sAuthCallback != null) {
                onAuthResult(CODE_DUPLICATE_CALL);
            }
            sAuthCallback = cb;
            api.sendReq(req);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering as a lifecycle listener is what lets onHostResume answer a login still
        // pending.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // 释放资源
        WXApiManager.release();
        getReactApplicationContext().removeLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        // A real response arriving after this finds no callback and is dropped by onAuthResult.
        if (sAuthCallback != null) {
            // 回到前台时仍有未完成的回调,按取消(-2)返回
            onAuthResult(-2);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
