/*
 * Gives JavaScript, as module RNXWXApi, the WeChat app ID as a constant and two callback checks on
 * the installed WeChat app. Each check first calls WXApiManager.init with the application context,
 * then fetches the shared IWXAPI and answers false when none is available.
 */
package com.obdetro.react.modules.wxcommon;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * 提供微信api相关方法
 */

public class WXAPIModule extends ReactContextBaseJavaModule {

    public WXAPIModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXApi";
    }

    /**
     * <p>
     * 常量APPID,在js端可直接使用
     * </p>
     */
    @Override
    public Map<String, Object> getConstants() {
        // A new map per call, holding the single key APPID taken from WXConfig.
        Map<String, Object> map = new HashMap<>();
        map.put("APPID", WXConfig.getAppId());
        return map;
    }

    @ReactMethod
    public void isWXAppInstalled(String textParam, Callback resultCall) {
        WXApiManager.init(getReactApplicationContext());
        IWXAPI wxApi = WXApiManager.getApi();
        if (wxApi != null) {
            // The callback receives a single boolean, which JavaScript reads as its first
            // argument.
            resultCall.invoke(wxApi.isWXAppInstalled());
        } else {
            resultCall.invoke(false);
        }
    }

    @ReactMethod
    public void isWXAppSupportAPI(String textParam, Callback resultCall) {
        WXApiManager.init(getReactApplicationContext());
        IWXAPI wxApi = WXApiManager.getApi();
        if (wxApi != null) {
            // True only when the installed app reports a support API level at or above this fixed
            // threshold.
            boolean supportable = wxApi.getWXAppSupportAPI() >= 0x25010400;
            resultCall.invoke(supportable);
        } else {
            resultCall.invoke(false);
        }
    }

}
