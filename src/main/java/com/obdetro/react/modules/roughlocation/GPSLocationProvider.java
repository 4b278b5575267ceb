package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.openmap.CoordinateTransform;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Raw GPS fixes from Android's LocationManager for RNXGPSLocationManager: one fix on request
 * (waiting up to the timeout, in ms), or continuous updates sent to JS as "GPSLocationEvent".
 */
public class GPSLocationProvider {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener updatesListener;

    public GPSLocationProvider(ReactApplicationContext context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(int timeout, Promise promise) {
        // With no type given, the fix stays in WGS84.
        getLocationWithCoorType(timeout, promise, "wgs84");
    }

    /**
     * The fix is given as WGS84 ("wgs84"), or converted to "gcj02" or "bd09ll"; another type is
     * rejected before any request.
     */
    public void getLocationWithCoorType(int timeout, final Promise promise, final String coorType) {
        // Rejects with "1001" before anything is asked of the location service.
        if (!"wgs84".equals(coorType) && !"gcj02".equals(coorType) && !"bd09ll".equals(coorType)) {
            promise.reject("1001", "unsupported coorType " + coorType);
            return;
        }
        // Only the GPS provider is used; when it is off the call rejects with "1002", even if
        // other providers are on.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            promise.reject("1002", "gps provider disabled");
            return;
        }
        // Whichever comes first, the fix or the timeout, settles the promise; the other then does
        // nothing.
        final AtomicBoolean settled = new AtomicBoolean();
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (settled.compareAndSet(false, true)) {
                    // Removing the listener after the first fix makes this a one-shot request.
                    locationManager.removeUpdates(this);
                    promise.resolve(toMap(location, coorType));
                }
            }
        };
        try {
            // With a minimum time and distance of 0 the first fix arrives as soon as possible;
            // callbacks run on the main looper, like the timeout.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            promise.reject("1003", "no location permission", e);
            return;
        }
        // The timeout is only posted once the request is accepted; after a fix it still runs,
        // finds settled set, and does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (settled.compareAndSet(false, true)) {
                    locationManager.removeUpdates(listener);
                    promise.reject("1004", "gps location timeout");
                }
            }
        }, Math.max(0, timeout));
    }

    /** Replaces any earlier updates request. */
    public void requestUpdates(long minTime, float minDistance, Promise promise) {
        if (locationManager == null) {
            promise.reject("1002", "no location service");
            return;
        }
        // Only one updates listener is ever registered.
        if (updatesListener != null) {
            locationManager.removeUpdates(updatesListener);
        }
        updatesListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates are sent as raw WGS84, longitude first, without conversion.
                GPSInfoLocationModule.sendEventToJs(location.getLongitude(), location.getLatitude());
            }
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, updatesListener, Looper.getMainLooper());
            promise.resolve("succ");
        } catch (SecurityException e) {
            // Cleared so removeUpdates does not try to remove a listener that was never
            // registered.
            updatesListener = null;
            promise.reject("1003", "no location permission", e);
        }
    }

    public void removeUpdates(Promise promise) {
        if (updatesListener != null) {
            // updatesListener is only set when locationManager exists.
            locationManager.removeUpdates(updatesListener);
            updatesListener = null;
        }
        promise.resolve("succ");
    }

    private static WritableMap toMap(Location location, String coorType) {
        double lat = location.getLatitude(), lng = location.getLongitude();
        if (!"wgs84".equals(coorType)) {
            // Since the type was checked earlier, anything other than "gcj02" here is "bd09ll";
            // index 0 is latitude and 1 is longitude.
            double[] p = "gcj02".equals(coorType) ? CoordinateTransform.wgs84ToGcj02(lat, lng) : CoordinateTransform.wgs84ToBd09(lat, lng);
            lat = p[0];
            lng = p[1];
        }
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", lat);
        map.putDouble("longitude", lng);
        map.putDouble("altitude", location.getAltitude());
        map.putDouble("accuracy", location.getAccuracy());
        map.putDouble("speed", location.getSpeed());
        // Milliseconds since the epoch, sent as a double.
        map.putDouble("timestamp", location.getTime());
        map.putString("coorType", coorType);
        return map;
    }
}
