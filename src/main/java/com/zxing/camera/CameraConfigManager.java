package com.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Picks the preview size (the largest up to 1920x1080) and focus mode of an opened camera and
 * remembers the preview size and the sensor orientation.
 */
final class CameraConfigManager {

    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
    private volatile Point cameraResolution;
    private volatile int cameraOrientation;

    void configure(Camera camera, Camera.CameraInfo info) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int pixels = size.width * size.height;
            // Picks the largest size within the cap; for example, of 1280x720, 1920x1080 and
            // 2560x1440, 1920x1080 wins.
            if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
        }
        // With no size under the cap, the camera's current preview size stays.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Read back after setParameters so the stored size is the one the camera reports.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        cameraOrientation = info.orientation;
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    int getCameraOrientation() {
        return cameraOrientation;
    }
}
