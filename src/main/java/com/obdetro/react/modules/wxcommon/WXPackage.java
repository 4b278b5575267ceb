/*
 * Registers the WeChat native modules with React Native: API checks, login, pay, mini program
 * launch, share events and signing. getExtraNativeModules builds a new instance of each for the
 * given context and returns all six through toNativeModuleList.
 */
package com.obdetro.react.modules.wxcommon;

import androidx.annotation.NonNull;

import app.bridge.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;
import com.obdetro.react.modules.wxlaunchminiprogram.WXLaunchMiniModule;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.modules.wxpay.WXPayModule;
import com.obdetro.react.modules.wxshare.WXShareEmitter;
import com.obdetro.react.modules.wxsign.WXSignModule;

import java.util.List;

@ReactInitMarker
public class WXPackage extends BaseReactPackage {

    @Override
    public List<NativeModule> getExtraNativeModules(@NonNull ReactApplicationContext reactContext) {
        WXAPIModule apiModule = new WXAPIModule(reactContext);
        WXLoginModule loginModule = new WXLoginModule(reactContext);
        WXPayModule payModule = new WXPayModule(reactContext);
        WXLaunchMiniModule miniModule = new WXLaunchMiniModule(reactContext);
        WXShareEmitter shareModule = new WXShareEmitter(reactContext);
        WXSignModule signModule = new WXSignModule(reactContext);

        // Each call creates fresh module instances; the login and pay modules keep their pending
        // callback in static fields, so that state is shared across any instances created here.
        return toNativeModuleList(apiModule, loginModule, payModule, miniModule, shareModule, signModule);
    }

}
