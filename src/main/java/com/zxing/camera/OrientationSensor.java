package com.zxing.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device tilt from the accelerometer: the angle in degrees between each device axis (x, y, z) and
 * the horizontal plane, e.g. {0, 90, 0} when the phone stands upright.
 */
final class OrientationSensor implements SensorEventListener {

    private final SensorManager sensorManager;
    /**
     * Each reading replaces the whole array instead of writing into it, and the field is volatile,
     * so a reader on another thread sees all three angles of one reading. Before the first reading
     * it holds zeros.
     */
    private volatile double[] angles = new double[3];

    OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void start() {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * A new array per reading, so a returned array never changes afterwards.
     */
    double[] getAngles() {
        return angles;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        angles = tiltAngles(event.values[0], event.values[1], event.values[2]);
    }

    /**
     * Each angle is in -90..90. For example, gravity along y only, (0, 9.81, 0), gives atan2(0,
     * 9.81) = 0 and atan2(9.81, 0) = 90, so {0, 90, 0}. All-zero input gives {0, 0, 0}.
     */
    static double[] tiltAngles(double x, double y, double z) {
        return new double[]{
                Math.toDegrees(Math.atan2(x, Math.hypot(y, z))),
                Math.toDegrees(Math.atan2(y, Math.hypot(x, z))),
                Math.toDegrees(Math.atan2(z, Math.hypot(x, y)))};
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
