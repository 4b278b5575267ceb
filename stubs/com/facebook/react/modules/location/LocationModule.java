// Stand-in for the RN 0.63 fork's LocationModule (JS "LocationObserver"): registered by MapReactPackage; the project's own RNXLocationManager does the location work.
package com.facebook.react.modules.location;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class LocationModule extends ReactContextBaseJavaModule {

    public LocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LocationObserver";
    }
}
