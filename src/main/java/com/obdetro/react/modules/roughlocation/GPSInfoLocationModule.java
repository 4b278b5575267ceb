/*
 * JavaScript module "RNXGPSLocationManager" that hands one-shot and continuous GPS requests to
 * GPSLocationProvider, which is created in initialize and settles the promises. The static
 * sendEventToJs lets code that holds no module reference push a "GPSLocationEvent" to the project
 * of the most recently constructed module.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;

public class GPSInfoLocationModule extends ReactContextBaseJavaModule {

    private static final String TAG = "GPSInfoLocationModule";

    private GPSLocationProvider GPSLocation;
    /**
     * Static field, overwritten by each new instance, so sendEventToJs always targets the project
     * of the last module constructed.
     */
    private static ReactContext mContext;

    public GPSInfoLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = getReactApplicationContext();
    }

    public static void sendEventToJs(double longitude, double latitude) {
        WritableMap params = Arguments.createMap();
        // The key is spelled "longtitude", and JS listeners must read it under that spelling.
        params.putDouble("longtitude", longitude);
        params.putDouble("latitude", latitude);
        ReactEventSender.sendEventOrStart(mContext, mContext.getProjectId(), "GPSLocationEvent", params, false);
    }

    @ReactMethod
    public void getGPSLocationInfo(int timeout, final Promise promise) {
        GPSLocation.getLocation(timeout, promise);
    }

    @ReactMethod
    public void getGPSLocationInfoByCoortype(int timeout, String coorType, final Promise promise) {
        GPSLocation.getLocationWithCoorType(timeout, promise, coorType);
    }

    @Override
    public void initialize() {
        GPSLocation = new GPSLocationProvider(getReactApplicationContext());
    }

    @ReactMethod
    public void removeGPSUpdate(final Promise promise) {
        GPSLocation.removeUpdates(promise);
    }

    @ReactMethod
    public void requestGPSUpdate(double minTime, double minDistance, final Promise promise) {
        // JS numbers arrive as doubles. minTime is truncated to a long, so 1500.7 becomes 1500,
        // and minDistance is narrowed to a float.
        GPSLocation.requestUpdates((long) minTime, (float) minDistance, promise);
    }

    @Override
    public String getName() {
        return "RNXGPSLocationManager";
    }

}
