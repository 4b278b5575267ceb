package com.zxing.camera.open;

import android.graphics.Point;

/**
 * One preview frame: NV21 bytes, preview size, the sensor's orientation and the device tilt
 * angles when it was taken.
 */
public class FrameData {
    /**
     * A plain holder: setters keep the given references without copying. NV21 takes width x height
     * x 3 / 2 bytes, so 640 x 480 is 460800. Angles are the x, y, z tilt in degrees.
     */
    private byte[] data;
    private Point resolution;
    private int cameraOrientation;
    private double[] angles;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Point getResolution() {
        return resolution;
    }

    public void setResolution(Point resolution) {
        this.resolution = resolution;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    public double[] getAngles() {
        return angles;
    }

    public void setAngles(double[] angles) {
        this.angles = angles;
    }
}
