/*
 * Exposes one promise-based method to JavaScript that opens a URL through the OpenSDK's
 * OpenWebview request, using the shared API held by WXApiManager, which is initialized on every
 * call and released when the React instance is destroyed.
 */
package com.obdetro.react.modules.wxsign;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WXSignModule extends ReactContextBaseJavaModule {

    private static final String ERR_INIT_FAILED = "2";

    public WXSignModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        WXApiManager.release();
    }

    @Override
    public String getName() {
        return "RNXWXAvoidPasswordSignAuth";
    }

    @ReactMethod
    public void signAuth(String url, Promise promise) {
        WXApiManager.init(getReactApplicationContext());
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = url;
        IWXAPI api = WXApiManager.getApi();
        // A null API after init means initialization failed, so the promise is rejected with code
        // "2" and nothing is sent.
        if (api == null) {
            promise.reject(ERR_INIT_FAILED, "微信初始化失败");
            return;
        }
        api.sendReq(req);
        // Resolves true as soon as the request is handed off; neither sendReq's return value nor
        // any later response is reported to JavaScript.
        promise.resolve(true);
    }

}
