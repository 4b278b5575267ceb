/*
 * JavaScript module "RNXAirPressureManager" that streams barometer readings. startMonitor
 * registers one listener on the default pressure sensor at normal rate, stopMonitor unregisters
 * it, and each reading is emitted as "RNXAirPressureUpdateEvent" with the payload {data:
 * {pressure}}. Both methods resolve "succ" before touching the sensor, so their result does not
 * say whether a sensor exists; checkSupport answers that.
 */
package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.utils.ApplicationUtil;

public class RNXAirPressureModule extends ReactContextBaseJavaModule {

    /**
     * A single listener is shared by start and stop, so unregisterListener removes exactly what
     * registerListener added.
     */
    private SensorEventListener mSensorEventListener;
    private SensorManager mSensorManager;
    public RNXAirPressureModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mSensorManager = (SensorManager)reactContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Ignores other sensor types and empty readings, so values[0] always exists here.
                if(event.sensor.getType() == Sensor.TYPE_PRESSURE && event.values.length>0) {
                    WritableMap eventData = Arguments.createMap();
                    WritableMap params = Arguments.createMap();
                    // Android reports pressure in hPa, and dividing by 10 gives kPa: 1013.25
                    // becomes 101.325. values holds floats, so the division keeps the fraction.
                    params.putDouble("pressure", event.values[0]/10);
                    eventData.putMap("data", params);
                    ReactEventSender.sendEvent(ApplicationUtil.getContext(), getReactApplicationContext().getProjectId(), "RNXAirPressureUpdateEvent", eventData);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    @ReactMethod
    public void checkSupport(Promise promise) {
        // A non-null default pressure sensor means the device has a barometer; the result is a
        // boolean, and this method never rejects.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }


    @ReactMethod
    public void startMonitor(final Promise promise) {
        promise.resolve("succ");

        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    @ReactMethod
    public void stopMonitor(final Promise promise) {
        promise.resolve("succ");

        mSensorManager.unregisterListener(mSensorEventListener);
    }


    @Override
    public String getName() {
        return "RNXAirPressureManager";
    }
}
