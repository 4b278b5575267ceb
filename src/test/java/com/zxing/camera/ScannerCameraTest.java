package com.zxing.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;

public class ScannerCameraTest {

    @Test
    public void scanAreaIsTurnedIntoSensorCoordinates() {
        // Upper-left quarter of a portrait view, back sensor mounted at 90 degrees, 1000x500 frame.
        Rect rect = ScannerCamera.toSensorRect(0, 0, 0.5, 0.5, 90, 1000, 500);
        assertEquals(new Rect(0, 250, 500, 500), rect);
        assertEquals(new Rect(100, 50, 900, 450), ScannerCamera.toSensorRect(0.1, 0.1, 0.8, 0.8, 0, 1000, 500));
    }

    @Test
    public void tiltOfAnUprightPhone() {
        double[] angles = OrientationSensor.tiltAngles(0, 9.81, 0);
        assertEquals(0, angles[0], 1e-9);
        assertEquals(90, angles[1], 1e-9);
        assertEquals(0, angles[2], 1e-9);
    }
}
