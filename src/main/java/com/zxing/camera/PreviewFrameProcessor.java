/*
 * Receives camera preview frames, stores each one with the current camera resolution, sensor
 * angles and camera orientation, and posts a frame to a Handler only when a request is open.
 * setHandler must be called before frames can be delivered. Until then, and while the resolution
 * is null, frames are just logged. onPreviewFrame, snapshot and reset all work under one shared
 * lock, so a reset cannot interleave with a frame being recorded or copied.
 */
package com.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zxing.camera.open.FrameData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用于接收预览数据并通知到指定的handle中
 */

final class PreviewFrameProcessor implements Camera.PreviewCallback {

    private static final String TAG = PreviewFrameProcessor.class.getSimpleName();
    private final CameraConfigManager configManager;
    private Handler handler;
    private int messageWhat;
    private final OrientationSensor sensor;

    /**
     * Written on every preview callback; always holds the most recent frame's values.
     */
    private FrameData pendingFrame = new FrameData();
    /**
     * The object handed to the handler; snapshot refills and returns this same instance each time,
     * until reset replaces it.
     */
    private FrameData outputFrame = new FrameData();
    /**
     * Zero-length array used only as a monitor.
     */
    private final byte[] lock = new byte[0];
    // Only one frame is delivered to the handler until reset() is called
    private AtomicBoolean frameRequested = new AtomicBoolean(true);

    PreviewFrameProcessor(CameraConfigManager configManager, OrientationSensor sensor) {
        this.configManager = configManager;
        this.sensor = sensor;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.handler = previewHandler;
        this.messageWhat = previewMessage;
    }

    /**
     * Replaces both holders, so a consumer still holding the old output object no longer sees
     * later frames, then reopens the request.
     */
    public void reset() {
        synchronized (lock) {
            pendingFrame = new FrameData();
            outputFrame = new FrameData();
            frameRequested.set(true);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.d(TAG, "下一帧请求成功：" + System.currentTimeMillis());
        Point cameraResolution = configManager.getCameraResolution();
        double[] angles = sensor.getAngles();
        // Read once into a local so the null check and the send use the same handler even if
        // setHandler runs concurrently.
        Handler thePreviewHandler = handler;
        if (cameraResolution != null && thePreviewHandler != null) {
            synchronized (lock) {
                pendingFrame.setResolution(cameraResolution);
                pendingFrame.setAngles(angles);
                pendingFrame.setData(data);
                pendingFrame.setCameraOrientation(configManager.getCameraOrientation());
                // Atomically consumes the open request; later frames only update pendingFrame
                // until reset sets the flag back to true.
                if (frameRequested.compareAndSet(true, false)) {
                    Message message = thePreviewHandler.obtainMessage(messageWhat, snapshot());
                    message.sendToTarget();
                }
            }
        } else {
            Log.d(TAG, "Got preview callback, but no handler or resolution available");
        }
    }

    /**
     * Copies field references from pendingFrame into outputFrame; calling it from inside
     * onPreviewFrame works because Java monitors are reentrant.
     */
    public FrameData snapshot() {
        synchronized (lock) {
            outputFrame.setResolution(pendingFrame.getResolution());
            outputFrame.setAngles(pendingFrame.getAngles());
            outputFrame.setData(pendingFrame.getData());
            outputFrame.setCameraOrientation(pendingFrame.getCameraOrientation());
            return outputFrame;
        }
    }
}
