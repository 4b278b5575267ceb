package com.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The scanner's camera: opens it on a preview surface, hands one preview frame at a time to a
 * handler, and applies torch, zoom, focus point and display rotation (also to a later open).
 */
public final class ScannerCamera {

    private final CameraConfigManager configManager = new CameraConfigManager();
    private final OrientationSensor sensor;
    private final PreviewFrameProcessor frameProcessor;
    private Camera camera;
    private int facing;
    private boolean torchOn;
    private double zoomScaled;
    private int displayRotation;

    public ScannerCamera(Context context) {
        sensor = new OrientationSensor(context);
        frameProcessor = new PreviewFrameProcessor(configManager, sensor);
    }

    /**
     * Opens the first camera with the given facing (Camera.CameraInfo.CAMERA_FACING_*), or camera
     * 0 when there is none, and starts the preview.
     */
    public synchronized void open(int facing, SurfaceHolder holder) throws IOException {
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop counts down, so the last match kept is the lowest index, which is the first
        // camera with that facing. With no match, id stays 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        // Reads the info again for the chosen id, because after the loop info holds the last
        // camera it inspected.
        Camera.getCameraInfo(id, info);
        camera = Camera.open(id);
        // This is the facing of the camera actually opened, which differs from the requested one
        // after the fallback to camera 0.
        this.facing = info.facing;
        configManager.configure(camera, info);
        // Torch, zoom and rotation stored while the camera was closed are applied here, before the
        // preview starts.
        applyParameters();
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(frameProcessor);
        camera.startPreview();
        sensor.start();
    }

    public synchronized void close() {
        if (camera != null) {
            // The callback is cleared before stopPreview and release, so no frame reaches the
            // processor for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            sensor.stop();
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public void setFrameHandler(Handler handler, int what) {
        frameProcessor.setHandler(handler, what);
    }

    /**
     * Asks for the next preview frame to be sent to the frame handler.
     */
    public void requestFrame() {
        frameProcessor.reset();
    }

    public synchronized void setTorch(boolean on) {
        torchOn = on;
        applyParameters();
    }

    /**
     * Zoom relative to the camera's range: 0 is none, 1 the largest.
     */
    public synchronized void setZoom(double scale) {
        zoomScaled = scale;
        applyParameters();
    }

    /**
     * Display rotation in degrees (0, 90, 180, 270).
     */
    public synchronized void setDisplayRotation(int degrees) {
        displayRotation = degrees;
        applyParameters();
    }

    /**
     * Focuses around a point given as fractions of the preview view.
     */
    public synchronized void focusAt(double x, double y) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return;
        }
        // Takes a square of 10% of the view centred on the point and maps it to a 2000 x 2000
        // frame. Shifting that by -1000 gives focus-area coordinates in -1000..1000, and the
        // intersect trims a square that runs past an edge. Example: (0.5, 0.5) at orientation 90
        // gives (900, 900, 1100, 1100), then (-100, -100, 100, 100).
        Rect rect = toSensorRect(x - 0.05, y - 0.05, 0.1, 0.1, configManager.getCameraOrientation(), 2000, 2000);
        rect.offset(-1000, -1000);
        rect.intersect(-1000, -1000, 1000, 1000);
        // 1000 is the highest weight a Camera.Area accepts (1..1000).
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        camera.setParameters(parameters);
        camera.autoFocus(null);
    }

    private void applyParameters() {
        if (camera == null) {
            return;
        }
        int orientation = configManager.getCameraOrientation();
        // Front cameras are mirrored, so the rotations add. Example: a back camera at 90 with
        // display 0 gives 90; a front camera at 270 with display 90 gives (360 - 0) % 360 = 0.
        camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (orientation + displayRotation) % 360) % 360
                : (orientation - displayRotation + 360) % 360);
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // Only modes the camera lists are set. A null list (no flash) leaves the flash mode
        // untouched.
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        if (parameters.isZoomSupported()) {
            // Example: scale 0.5 with getMaxZoom() 30 gives zoom 15. The clamp keeps scales below
            // 0 or above 1 within 0..max.
            int zoom = (int) Math.round(zoomScaled * parameters.getMaxZoom());
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        }
        camera.setParameters(parameters);
    }

    /**
     * Maps a rectangle given as fractions of the upright view to a width x height frame from a
     * sensor mounted at the given orientation (degrees the frame is turned clockwise for display).
     */
    public static Rect toSensorRect(double x, double y, double w, double h, int orientation, int width, int height) {
        // Orientations other than 90, 180 and 270 are treated as 0. At 90 and 270 width and height
        // swap. Example at 90: x 0.1, y 0.2, w 0.3, h 0.4 on 100 x 100 gives left 0.2, top 0.6, so
        // Rect(20, 60, 60, 90).
        double left = x;
        double top = y;
        double rectWidth = w;
        double rectHeight = h;
        switch (orientation) {
            case 90:
                left = y;
                top = 1 - x - w;
                rectWidth = h;
                rectHeight = w;
                break;
            case 180:
                left = 1 - x - w;
                top = 1 - y - h;
                break;
            case 270:
                left = 1 - y - h;
                top = x;
                rectWidth = h;
                rectHeight = w;
                break;
            default:
                break;
        }
        return new Rect((int) Math.round(left * width), (int) Math.round(top * height),
                (int) Math.round((left + rectWidth) * width), (int) Math.round((top + rectHeight) * height));
    }
}
