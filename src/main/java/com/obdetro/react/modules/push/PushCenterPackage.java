/*
 * Supplies PushCenterModule as this package's only extra native module; the class carries the
 * ReactInitMarker annotation.
 */
package com.obdetro.react.modules.push;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class PushCenterPackage extends BaseReactPackage {
    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        return toNativeModuleList(new PushCenterModule(reactContext));
    }
}
