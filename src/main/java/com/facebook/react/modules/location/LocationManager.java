/*
 * Runs repeated single location fixes through the Baidu LocationClient and reports each fix to
 * JavaScript. startAccurateBackgroundLocationUpdatesByCoorType sets up the client, a listener, a
 * notification receiver and a Timer that restarts the client every period. Each fix is emitted as
 * an RNXLocationDidUpdate event, normalised to bd09ll, handed to LocationFetcher, and the client
 * is then stopped until the next timer tick. stopAccurateBackgroundLocationUpdates takes these
 * down again. Listener and timer work is posted to the native modules queue thread. The module
 * also reports provider state, opens the location settings screen and answers queued
 * reverse-geocode requests.
 */
package com.facebook.react.modules.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.GlobalEnv;
import com.evsafen.base.LocTypeHelper;
import com.evsafen.sdk.location.LocationErrorLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okio.BufferedSink;
import okio.Okio;

public class LocationManager extends ReactContextBaseJavaModule {

    /**
     * Same string as getName; used as the log and exception-report tag.
     */
    private static final String TAG = "RNXLocationManager";
    private static final float RCT_DEFAULT_LOCATION_ACCURACY = 100;
    /**
     * Repeating restart timer. Each start call replaces it, and stop cancels it and sets it to
     * null.
     */
    private Timer mTimer;
    /**
     * Created on the first start and reused by later starts. Stop sets it to null, and the
     * listener and timer tasks check for null before using it.
     */
    LocationClient mLocationClient;

    /**
     * Listener from the latest start. A non-null value is what stop checks before tearing down the
     * client.
     */
    BDLocationListener locationListener;
    private BDLocation mBDLocation;

    /**
     * Log sink opened on first use. It and mSimpleDateFormat are set and used only inside
     * synchronized(this) in printBackgroundLog.
     */
    private BufferedSink mWriter;
    private SimpleDateFormat mSimpleDateFormat;
    MapNotificationBroadcastReceiver mMapNotificationBroadcastReceiver;

    /**
     * 逆GEO
     */
    GeoCoder geoCoder;
    /**
     * Requests waiting for a reverse-geocode answer. The result listener answers every entry from
     * the same single result and then clears the list, so one result serves all waiting callers.
     */
    List<GeoCodeRequest> geoCodeRequests = new ArrayList<>();
    OnGetGeoCoderResultListener geoCoderResultListener = new OnGetGeoCoderResultListener() {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // A null result or any error code fails every pending request. The list is still
            // cleared, so no callback sees a later result.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                for (GeoCodeRequest request : geoCodeRequests) {
                    request.error.invoke("get address failed");
                }

                geoCodeRequests.clear();

                return;
            }

            for (GeoCodeRequest request : geoCodeRequests) {
                // Each request keeps its own location for coords and timestamp; only the address
                // part comes from the shared result.
                WritableMap map = reverseGeoToMap(request.location, result);
                LogManager.logDebug("LocationModule", "success.invoke:" + map.toString());
                request.success.invoke(map);
            }

            geoCodeRequests.clear();
        }
    };

    private AtomicBoolean isStartMap = new AtomicBoolean(true);

    public LocationManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXLocationManager";
    }

    /**
     * Returns true below Android M, where location permissions come with install. From M on, both
     * fine and coarse location must be granted, and either one missing returns false.
     */
    private boolean checkPermissions() {
        final Context context = getReactApplicationContext().getBaseContext();

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (
                        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                );
    }

    /**
     * Builds the flat map sent with RNXLocationDidUpdate. Keys for data the fix lacks are left out
     * rather than set to null.
     */
    private static WritableMap locationToMap(BDLocation location) {
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());

        // Altitude is added only when it differs from 4.9E-324, the smallest positive double;
        // otherwise the key is absent.
        if (location.getAltitude() != 4.9E-324D)
            map.putDouble("altitude", location.getAltitude());

        map.putDouble("accuracy", (double) location.getRadius());

        map.putDouble("heading", (double) location.getDirection());
        map.putDouble("speed", (double) location.getSpeed());
        map.putString("coorType", location.getCoorType());

        // The SDK time string is parsed as local yyyy-MM-dd HH:mm:ss into epoch millis. Any
        // failure, including a null time, just leaves timestamp out.
        try {
            map.putDouble("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(location.getTime()).getTime());
        } catch (Throwable ignore) {
        }

        // The geocode sub-map is added only when the fix carries an address, and each part only
        // when it is non-empty, so JavaScript must treat every geocode key as optional.
        if (location.hasAddr()) {
            WritableMap geocode = Arguments.createMap();

            String country = location.getCountry();
            if (!TextUtils.isEmpty(country)) {
                geocode.putString("country", country);
            }
            String province = location.getProvince();
            if (!TextUtils.isEmpty(province)) {
                geocode.putString("province", province);
            }
            String city = location.getCity();
            if (!TextUtils.isEmpty(city)) {
                geocode.putString("city", city);
            }
            String district = location.getDistrict();
            if (!TextUtils.isEmpty(district)) {
                geocode.putString("district", district);
            }
            String street = location.getStreet();
            if (!TextUtils.isEmpty(street)) {
                geocode.putString("streetName", street);
            }
            String streetNumber = location.getStreetNumber();
            if (!TextUtils.isEmpty(streetNumber)) {
                geocode.putString("streetNumber", streetNumber);
            }

            map.putMap("geocode", geocode);
        }

        return map;
    }

    /**
     * Outside production builds, appends a timestamped longitude,latitude line to
     * location-test-file.log in the app files directory. The line is flushed at once so the file
     * stays current.
     */
    private void printBackgroundLog(String tag, BDLocation location) {
        if (GlobalEnv.isProduct()) {
            return;
        }
        synchronized (this) {
            // The writer is opened once per module instance, and the date format is created
            // alongside it.
            if (mWriter == null) {
                try {
                    mWriter = Okio.buffer(Okio.sink(new File(ApplicationUtil.getContext().getFilesDir(), "location-test-file.log")));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSZ");
            }

            try {
                mWriter.writeUtf8(
                        mSimpleDateFormat.format(new Date()) + " -> " +
                                tag + " " +
                                location.getLongitude() + "," +
                                location.getLatitude() + "\n");
                mWriter.flush();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Listens for the "action." plus package-name broadcast, which
     * MapNotificationBroadcastReceiver handles by bringing the app's tasks to the front.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("action." + getReactApplicationContext().getPackageName());
        mMapNotificationBroadcastReceiver = new MapNotificationBroadcastReceiver();
        getReactApplicationContext().registerReceiver(mMapNotificationBroadcastReceiver, intentFilter);
    }

    /**
     * Works like locationToMap, but nests the position under coords, always includes altitude,
     * omits country, and takes the address from the reverse-geocode result instead of the fix.
     */
    private static WritableMap reverseGeoToMap(BDLocation location, ReverseGeoCodeResult result) {
        WritableMap map = Arguments.createMap();

        WritableMap coords = Arguments.createMap();
        coords.putDouble("latitude", location.getLatitude());
        coords.putDouble("longitude", location.getLongitude());
        coords.putDouble("altitude", location.getAltitude());
        coords.putDouble("accuracy", (double) location.getRadius());
        coords.putDouble("heading", (double) location.getDirection());
        coords.putDouble("speed", (double) location.getSpeed());

        map.putMap("coords", coords);

        try {
            map.putDouble("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(location.getTime()).getTime());
        } catch (Throwable e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }

        if (result.getAddressDetail() != null) {
            WritableMap geocode = Arguments.createMap();

            String province = result.getAddressDetail().province;
            if (!TextUtils.isEmpty(province)) {
                geocode.putString("province", province);
            }
            String city = result.getAddressDetail().city;
            if (!TextUtils.isEmpty(city)) {
                geocode.putString("city", city);
            }
            String district = result.getAddressDetail().district;
            if (!TextUtils.isEmpty(district)) {
                geocode.putString("district", district);
            }
            String street = result.getAddressDetail().street;
            if (!TextUtils.isEmpty(street)) {
                geocode.putString("streetName", street);
            }
            String streetNumber = result.getAddressDetail().streetNumber;
            if (!TextUtils.isEmpty(streetNumber)) {
                geocode.putString("streetNumber", streetNumber);
            }

            map.putMap("geocode", geocode);
        }

        return map;
    }

    /**
     * The null check and reset make a second call do nothing, since unregistering a receiver that
     * is not registered throws.
     */
    private void unregisterReceiver() {
        if (mMapNotificationBroadcastReceiver != null) {
            getReactApplicationContext().unregisterReceiver(mMapNotificationBroadcastReceiver);
            mMapNotificationBroadcastReceiver = null;
        }
    }

    /**
     * Normalises a fix to bd09ll for LocationFetcher. A bd09ll fix is passed on as the same
     * object; any other fix is copied, and the copy gets converted coordinates.
     */
    private void updateDBLocation(BDLocation location) {
        BDLocation bdLocationSave = null;
        if (location.getCoorType().equals(LocationCoorType.bd09ll.getCoorType())) {
            bdLocationSave = location;
        } else {
            bdLocationSave = new BDLocation(location);
            bdLocationSave.setCoorType(LocationCoorType.bd09ll.getCoorType());

            CoordinateConverter converter = new CoordinateConverter();
            // The compared strings are LocationCoorType SDK strings, so a bd09mc fix arrives as
            // "bd09". gcj02 converts from COMMON and bd09mc from BD09MC.
            if (location.getCoorType().equals(LocationCoorType.gcj02.getCoorType())) {
                converter.from(CoordinateConverter.CoordType.COMMON);
            } else if (location.getCoorType().equals(LocationCoorType.bd09mc.getCoorType())) {
                converter.from(CoordinateConverter.CoordType.BD09MC);
            }
            converter.coord(new LatLng(location.getLatitude(), location.getLongitude()));
            LatLng latLng = converter.convert();
            bdLocationSave.setLatitude(latLng.latitude);
            bdLocationSave.setLongitude(latLng.longitude);
        }

        // A fix whose locType LocTypeHelper does not count as a success is still forwarded, with
        // latitude and longitude set to 0. When no copy was made, this changes the received fix
        // itself, after it was already emitted.
        if (!LocTypeHelper.isSuccess(location.getLocType())) {
            bdLocationSave.setLongitude(0f);
            bdLocationSave.setLatitude(0f);
        }
        LocationErrorLogger.logLocationError("LocationManager", location);
        LocationFetcher.getInstance(getReactApplicationContext()).updateLocation(bdLocationSave);
    }


    /**
     * Resolves with the booleans location, gps and network; location is true when either provider
     * is enabled.
     */
    @ReactMethod
    public void getLocationProviderState(Promise promise) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        WritableMap map = Arguments.createMap();
        boolean gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        boolean locationEnabled = gpsEnabled || networkEnabled;
        map.putBoolean("location", locationEnabled);
        map.putBoolean("gps", gpsEnabled);
        map.putBoolean("network", networkEnabled);

        promise.resolve(map);
    }


    /**
     * Opens the system location settings screen. Rejects with ERROR_NO_ACTIVITY when no activity
     * is attached, and with ERROR_OTHER if starting the activity throws.
     */
    @ReactMethod
    public void gotoLocationInfoPage(Promise promise) {
        Activity ctx = getCurrentActivity();
        if (ctx == null) {
            promise.reject("ERROR_NO_ACTIVITY", "Cannot find current activity");
            return;
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ctx.startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("ERROR_OTHER", e);
        }
    }

    @ReactMethod
    public void startObserving(ReadableMap options) {
    }

    @ReactMethod
    public void stopObserving() {
    }

    /**
     * Same as the ByCoorType variant with bd09ll.
     */
    @ReactMethod
    public void startAccurateBackgroundLocationUpdates(final int filterMeters, int delaySeconds) {
        startAccurateBackgroundLocationUpdatesByCoorType(filterMeters, delaySeconds, LocationCoorType.bd09ll.name());
    }

    /**
     * In production builds, a missing permission or an empty coorType is reported and the call
     * returns. In other builds both throw. An unknown coorType name throws in every build.
     */
    @ReactMethod
    public void startAccurateBackgroundLocationUpdatesByCoorType(final int filterMeters, int delaySeconds, String coorType) {
        if (!checkPermissions()) {
            if (GlobalEnv.isProduct()) {
                WmonitorReporter.reportException(TAG, "background_location", "haven't request permission");
                return;
            } else {
                throw new IllegalStateException("You should request location permission first");
            }
        }

        if (TextUtils.isEmpty(coorType)) {
            if (GlobalEnv.isProduct()) {
                WmonitorReporter.reportException(TAG, "background_location", "empty coorType");
                return;
            } else {
                throw new IllegalArgumentException("不允许空的coorType");
            }
        }

        ApplicationUtil.getContext();
        LocationCoorType locationCoorType;
        try {
            // valueOf needs the enum constant name (gcj02, bd09mc or bd09ll), not the SDK string,
            // so "bd09" is rejected.
            locationCoorType = LocationCoorType.valueOf(coorType);
        } catch (Exception e) {
            throw new IllegalArgumentException("无效的coorType，请检查coorType参数");
        }

        // Time of the latest restart, shared by the timer and the listener so each fix can log how
        // long it took. It is 0 until the first tick.
        final AtomicLong requestTimeDuration = new AtomicLong();
        if (this.mLocationClient == null) {
            this.mLocationClient = new LocationClient(getReactApplicationContext());
        }
        // Each start makes a new listener. The fix is handled on the native modules queue thread,
        // the same thread the timer posts its restarts to.
        locationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(final BDLocation bdLocation) {
                getReactApplicationContext().runOnNativeModulesQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null client means stop ran after this fix was delivered, so the late
                        // fix is dropped.
                        if (mLocationClient != null) {
                            mBDLocation = bdLocation;
                            LogManager.logMessage(TAG, "Get location " + mBDLocation.getLongitude() + "," + mBDLocation.getLatitude() + " duration=" + (System.currentTimeMillis() - requestTimeDuration.get()));
                            WritableMap locationMap = locationToMap(mBDLocation);

                            getReactApplicationContext()
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("RNXLocationDidUpdate", locationMap);

                            // The order is: emit the SDK's coordinates to JavaScript, then store
                            // the bd09ll version, then stop the client so it stays idle until the
                            // timer restarts it.
                            updateDBLocation(bdLocation);
                            mLocationClient.stop();
                        }
                    }
                });
            }
        };
        this.mLocationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);
        option.setCoorType(locationCoorType.getCoorType());
        // delaySeconds becomes both the SDK scan span and the timer period; for example, 30 gives
        // 30000 ms. It must be positive, because Timer.schedule rejects a period of zero or less.
        int delayMillis = delaySeconds * 1000;
        option.setScanSpan(delayMillis);
        option.setIsNeedAltitude(true);

        mLocationClient.setLocOption(option);

        registerReceiver();

        // Cancelling the earlier timer keeps a single restart loop running when start is called
        // twice.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The first run has delay 0, so a fix is requested at once and then every delayMillis.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getReactApplicationContext().runOnNativeModulesQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is copied to a local before the null check, so the check and
                        // the restart use the same client.
                        LocationClient client = mLocationClient;
                        if (client != null) {
                            client.restart();
                            requestTimeDuration.set(System.currentTimeMillis());
                        }
                    }
                });
            }
        }, 0, delayMillis);
    }

    /**
     * The client is torn down only when a listener exists; without a prior start, this just
     * cancels and clears the timer.
     */
    @ReactMethod
    public void stopAccurateBackgroundLocationUpdates() {
        if (locationListener != null) {
            UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveRnxMessage(TAG + ":stopAccurateBackgroundLocationUpdates");
            mLocationClient.unRegisterLocationListener(locationListener);
            mLocationClient.stop();
            unregisterReceiver();
            locationListener = null;
            mLocationClient = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }


    /**
     * Parsed form of a JavaScript options map. Each absent key falls back to a default: unlimited
     * timeout and maximumAge, no high accuracy, RCT_DEFAULT_LOCATION_ACCURACY as the distance
     * filter, and no geocoding.
     */
    private static class LocationOptions {
        private final long timeout;
        private final double maximumAge;
        private final boolean highAccuracy;
        private final float distanceFilter;
        private final boolean geoCode;

        private LocationOptions(
                long timeout,
                double maximumAge,
                boolean highAccuracy,
                float distanceFilter,
                boolean geoCode) {
            this.timeout = timeout;
            this.maximumAge = maximumAge;
            this.highAccuracy = highAccuracy;
            this.distanceFilter = distanceFilter;
            this.geoCode = geoCode;
        }

        private static LocationOptions fromReactMap(ReadableMap map) {
            long timeout = Long.MAX_VALUE;
            if (map.hasKey("timeout")) {
                // The JavaScript number is truncated to a long; for example, 1500.7 becomes 1500.
                timeout = (long) map.getDouble("timeout");
            }
            double maximumAge = Double.POSITIVE_INFINITY;
            if (map.hasKey("maximumAge")) {
                maximumAge = map.getDouble("maximumAge");
            }
            boolean highAccuracy = false;
            if (map.hasKey("enableHighAccuracy")) {
                highAccuracy = map.getBoolean("enableHighAccuracy");
            }
            float distanceFilter = RCT_DEFAULT_LOCATION_ACCURACY;
            if (map.hasKey("distanceFilter")) {
                distanceFilter = (float) map.getDouble("distanceFilter");
            }
            boolean geoCode = false;
            // The geocode flag is read from the capitalised key GeoCode.
            if (map.hasKey("GeoCode")) {
                geoCode = map.getBoolean("GeoCode");
            }
            return new LocationOptions(timeout, maximumAge, highAccuracy, distanceFilter, geoCode);
        }
    }

    /**
     * 等待逆地理编码结果的请求
     */
    class GeoCodeRequest {
        /**
         * The fix whose coordinates and time fill the success map.
         */
        public BDLocation location;
        /**
         * geoCoderResultListener invokes exactly one of success or error per request: success with
         * a map, error with a message string.
         */
        public Callback success;
        public Callback error;
    }
}
