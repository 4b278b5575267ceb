/*
 * JavaScript module "RNXBTSLocationManager" that hands location requests to BTSLocationProvider,
 * which settles the promise. The provider is created in initialize, so getBTSLocationInfo depends
 * on initialize having run first.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BTSLocationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BTSLocationModule";
    private BTSLocationProvider BTSLocation;

    public BTSLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getBTSLocationInfo(final Promise promise) {
        BTSLocation.getLocationInfo(promise);
    }

    @Override
    public void initialize() {
        BTSLocation = new BTSLocationProvider(getReactApplicationContext());
    }

    @Override
    public String getName() {
        return "RNXBTSLocationManager";
    }

}
