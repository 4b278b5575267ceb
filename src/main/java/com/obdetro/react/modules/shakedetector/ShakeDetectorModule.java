package com.obdetro.react.modules.shakedetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Emits "onShake" to JS when the device is shaken (three strong movements within a second) while
 * the app is in the foreground.
 */
public class ShakeDetectorModule extends ReactContextBaseJavaModule implements LifecycleEventListener, SensorEventListener {
    private static final float REQUIRED_FORCE = SensorManager.GRAVITY_EARTH * 1.33f;
    private static final int SHAKES_NEEDED = 3;
    private static final long SHAKE_WINDOW_MS = 1000;

    private final SensorManager sensorManager;
    private long firstShakeTime;
    private int shakes;
    private boolean overThreshold;

    public ShakeDetectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public String getName() {
        return "RNXShakeDetector";
    }

    @Override
    public void initialize() {
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onHostPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onHostDestroy() {
        onHostPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        boolean over = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > REQUIRED_FORCE;
        if (over && !overThreshold) {
            long now = event.timestamp / 1000000;
            if (shakes == 0 || now - firstShakeTime > SHAKE_WINDOW_MS) {
                firstShakeTime = now;
                shakes = 0;
            }
            if (++shakes >= SHAKES_NEEDED) {
                shakes = 0;
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onShake", null);
            }
        }
        overThreshold = over;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
