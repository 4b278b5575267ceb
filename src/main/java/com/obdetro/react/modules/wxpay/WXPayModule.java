/*
 * Starts WeChat payments for JavaScript as module RNXWXPay and reports the outcome through one
 * static pending callback, shared by all instances. pay copies order fields from the JavaScript
 * map into a PayReq with the configured app ID, stores the callback and sends the request. The
 * outcome reaches JavaScript through the public onPayResult(PayResp), or through the private
 * onPayResult(int) for a duplicate call (-100) or a host resume while still pending (-2). Each
 * callback is set to null right after it is invoked, so it is answered at most once.
 */
package com.obdetro.react.modules.wxpay;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.wxcommon.WXConfig;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.evsafen.sdk.utils.StringUtil;

/**
 * 支付模块
 */

public class WXPayModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Callback of the payment in progress, or null when none is pending.
     */
    private static Callback sPayCallback;

    /**
     * Keys read from the JavaScript payInfo map; a missing key leaves the matching PayReq field
     * unset.
     */
    private static final String KEY_PARTNER_ID = "partnerId";
    private static final String KEY_PREPAY_ID = "prepayId";
    private static final String KEY_PACKAGE_VALUE = "packageValue";
    private static final String KEY_NONCE_STR = "nonceStr";
    private static final String KEY_TIMESTAMP = "timeStamp";
    private static final String KEY_SIGN = "sign";
    /**
     * 重复调用
     */
    private static final int CODE_DUPLICATE_CALL = -100;

    public WXPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * A null response gives an empty map; otherwise errStr and returnKey are passed through
     * StringUtil.nullToEmpty before being put.
     */
    @NonNull
    private static WritableMap getResultMap(PayResp resp) {
        WritableMap writableMap = Arguments.createMap();
        if (resp != null) {
            writableMap.putInt("errCode", resp.errCode);
            writableMap.putString("errString", StringUtil.nullToEmpty(resp.errStr));
            writableMap.putString("returnKey", StringUtil.nullToEmpty(resp.returnKey));
        }
        return writableMap;
    }

    /** A result without a WeChat response, e.g. -2 (cancelled) or a failed call. */
    private static WritableMap getResultMap(int errCode) {
        // Going through a new PayResp gives these results the same keys as a real response:
        // errCode plus errString and returnKey taken from the new object's fields.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return getResultMap(resp);
    }

    public static void onPayResult(PayResp resp) {
        // Drops responses with no pending payment, such as one arriving after onHostResume already
        // answered -2.
        if (sPayCallback == null) {
            return;
        }
        WritableMap writableMap = getResultMap(resp);
        sPayCallback.invoke(writableMap);
        sPayCallback = null;
    }

    /**
     * Invokes sPayCallback directly, so callers check it is non-null first, as both call sites do.
     */
    private static void onPayResult(int errCode) {
        WritableMap writableMap = getResultMap(errCode);
        sPayCallback.invoke(writableMap);
        sPayCallback = null;
    }

    @Override
    public String getName() {
        return "RNXWXPay";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering as a lifecycle listener lets onHostResume close out a payment still pending.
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
        // A real response arriving after this is dropped by onPayResult, since the callback is by
        // then null.
        if (sPayCallback != null) {
            // 回到前台时仍有未完成的回调,按取消(-2)返回
            onPayResult(-2);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @ReactMethod
    public void pay(ReadableMap payInfo, Callback cb) {
        // A null payInfo is answered at once with -2, without initializing or calling WeChat.
        if (payInfo == null) {
            cb.invoke(getResultMap(-2));
            return;
        }
        WXApiManager.init(getReactApplicationContext());
        PayReq payReq = new PayReq();
        // appId comes from WXConfig rather than from payInfo.
        payReq.appId = WXConfig.getAppId();
        if (payInfo.hasKey(KEY_PARTNER_ID)) {
            payReq.partnerId = payInfo.getString(KEY_PARTNER_ID);
        }
        if (payInfo.hasKey(KEY_PREPAY_ID)) {
            payReq.prepayId = payInfo.getString(KEY_PREPAY_ID);
        }
        if (payInfo.hasKey(KEY_PACKAGE_VALUE)) {
            payReq.packageValue = payInfo.getString(KEY_PACKAGE_VALUE);
        }
        if (payInfo.hasKey(KEY_NONCE_STR)) {
            payReq.nonceStr = payInfo.getString(KEY_NONCE_STR);
        }
        if (payInfo.hasKey(KEY_TIMESTAMP)) {
            payReq.timeStamp = payInfo.getString(KEY_TIMESTAMP);
        }
        if (payInfo.hasKey(KEY_SIGN)) {
            payReq.sign = payInfo.getString(KEY_SIGN);
        }
        IWXAPI api = WXApiManager.getApi();
        // When getApi returns null, nothing is sent and cb is neither stored nor invoked.
        if (api != null) {
            // A payment already pending is answered with -100 before its callback is overwritten.
            if (sPayCallback != null) {
                onPayResult(CODE_DUPLICATE_CALL);
            }
            sPayCallback = cb;
            api.sendReq(payReq);
        }
    }
}
