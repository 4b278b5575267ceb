/*
 * Supplies one UnionPayManager, created with the given ReactApplicationContext, as this package's
 * only extra native module.
 */
package com.obdetro.react.modules.uppay;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class UnionPayPackage extends BaseReactPackage {
    @Override
    public List<NativeModule> getExtraNativeModules(@NonNull ReactApplicationContext reactContext) {
        return toNativeModuleList(
                new UnionPayManager(reactContext)
        );
    }
}//end class
