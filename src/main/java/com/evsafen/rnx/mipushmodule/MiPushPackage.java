/*
 * Supplies one native module, MiPushModule, built on the React application context it is given.
 */
package com.evsafen.rnx.mipushmodule;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;

import app.bridge.BaseReactPackage;

import java.util.List;

@ReactInitMarker
public class MiPushPackage extends BaseReactPackage {

    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        return toNativeModuleList(
                new MiPushModule(reactContext)
        );
    }
}
