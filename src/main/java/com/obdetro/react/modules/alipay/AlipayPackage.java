/*
 * Registers AlipayModule with React Native by returning it as the package's only extra native
 * module.
 */
package com.obdetro.react.modules.alipay;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class AlipayPackage extends BaseReactPackage {
    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        return toNativeModuleList(
                new AlipayModule(reactContext)
        );
    }
}
