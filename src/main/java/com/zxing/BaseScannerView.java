package com.zxing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.evsafen.sdk.utils.LogManager;
import com.syletix.CodeDetector;
import com.syletix.DecodeCodeInfo;
import com.zxing.camera.ScannerCamera;
import com.zxing.camera.open.FrameData;
import com.zxing.util.DisplayOrientationHelper;

import java.io.File;
import java.util.List;

/**
 * Camera scanner view: child 0 is the preview, further children draw over it. While scanning,
 * preview frames are decoded one at a time by the code detector on a background thread, limited to
 * the scan area (fractions of the view) when one is set; each decoded code reaches
 * onBarcodeScanned on the main thread and scanning goes on.
 */
public abstract class BaseScannerView extends FrameLayout implements SurfaceHolder.Callback, Handler.Callback {

    private static final String TAG = "BaseScannerView";
    private static final int MSG_FRAME = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceView preview;
    private ScannerCamera camera;
    private DisplayOrientationHelper orientationHelper;
    private HandlerThread decodeThread;
    private boolean scanRequested;
    private volatile boolean paused;
    private volatile String saveSuccessFrameDir;
    private volatile double[] scanArea;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int detectorWidth;
    private int detectorHeight;

    public BaseScannerView(Context context) {
        super(context);
        init();
    }

    public BaseScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        camera = new ScannerCamera(getContext());
        preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        // The preview goes in at index 0 so it stays beneath every overlay child.
        addView(preview, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the rotation is passed to the camera; the orientation value is not used.
        orientationHelper = new DisplayOrientationHelper(getContext()) {
            @Override
            public void applyRotation(int rotation, int orientation) {
                camera.setDisplayRotation(rotation);
            }
        };
    }

    public void startScanning() {
        startWithContext(getContext());
    }

    public void stopScanning() {
        stopWithContext(getContext());
    }

    /**
     * Keeps the preview running but decodes no frames until scanning starts again.
     */
    public void pauseScanning() {
        paused = true;
    }

    /**
     * Without the camera permission only notifyCameraNoAccess is called.
     */
    protected void startWithContext(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            notifyCameraNoAccess();
            return;
        }
        // Set before openCamera, which returns early unless this flag is on.
        scanRequested = true;
        // Clears any pause so decoding resumes with the new start.
        paused = false;
        openCamera();
    }

    protected void stopWithContext(Context context) {
        scanRequested = false;
        closeCamera();
    }

    /**
     * Opens once scanning was asked for and the preview surface exists.
     */
    private void openCamera() {
        // Both start and surfaceCreated call this; whichever comes second opens the camera, and a
        // repeat call while open does nothing.
        if (!scanRequested || camera.isOpen() || !preview.getHolder().getSurface().isValid()) {
            return;
        }
        try {
            camera.open(facing, preview.getHolder());
        } catch (Exception e) {
            LogManager.logError(TAG, "open camera failed: " + e.getMessage(), e);
            // Closed again so a half-opened camera is not left holding the device.
            camera.close();
            notifyCameraNoAccess();
            return;
        }
        // A new decode thread is made on each open; closeCamera quits it, so none outlives the
        // camera.
        decodeThread = new HandlerThread("scanner-decode");
        decodeThread.start();
        camera.setFrameHandler(new Handler(decodeThread.getLooper(), this), MSG_FRAME);
        // Asks for the first frame; handleMessage asks for each one after.
        camera.requestFrame();
    }

    private void closeCamera() {
        camera.close();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    /**
     * Runs on the decode thread for each frame, then asks for the next one.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // While paused, frames are still taken and dropped, so the preview keeps running.
        if (!paused) {
            final DecodeCodeInfo info = decode((FrameData) msg.obj);
            if (info != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBarcodeScanned(info);
                    }
                });
            }
        }
        // Asked for even after a paused or failed decode, or the frame loop would stop.
        camera.requestFrame();
        return true;
    }

    private DecodeCodeInfo decode(FrameData frame) {
        Point size = frame.getResolution();
        byte[] data = frame.getData();
        CodeDetector detector = CodeDetector.getInstance();
        // The detector is set up again only when the frame size changes; for example, a switch
        // from 1920x1080 to 1280x720 sets it up again.
        if (size.x != detectorWidth || size.y != detectorHeight) {
            if (ScanDowngradeConfig.isDowngrade()) {
                detector.initDowngrade(size.x, size.y);
            } else {
                detector.init(size.x, size.y);
            }
            detectorWidth = size.x;
            detectorHeight = size.y;
        }
        // Read into a local once so all four values come from the same setScanArea call.
        double[] area = scanArea;
        // With no scan area the whole frame is searched; for example, 0,0,1920,1080.
        Rect roi = area == null ? new Rect(0, 0, size.x, size.y)
                : ScannerCamera.toSensorRect(area[0], area[1], area[2], area[3], frame.getCameraOrientation(), size.x, size.y);
        detector.setROI(roi.left, roi.top, roi.width(), roi.height());
        String dir = saveSuccessFrameDir;
        // Named after the current time in milliseconds; the detector may write the frame there.
        String savePath = dir == null ? null : new File(dir, System.currentTimeMillis() + ".jpg").getPath();
        List<DecodeCodeInfo> results = detector.getDecodeCodeInfoList(data, data.length, savePath, false);
        if (results == null || results.isEmpty()) {
            return null;
        }
        // Only the first result is reported when a frame holds several codes.
        DecodeCodeInfo info = results.get(0);
        info.setSource(DecodeCodeInfo.SOURCE_WSCAN);
        // The save path is reported only if a file really exists there.
        if (savePath != null && new File(savePath).exists()) {
            info.setFrameSavePath(savePath);
        }
        return info;
    }

    /**
     * Called on the main thread for each decoded code.
     */
    public void onBarcodeScanned(DecodeCodeInfo decodeCodeInfo) {
        LogManager.logDebug(TAG, "scanned " + decodeCodeInfo);
    }

    protected void notifyCameraNoAccess() {
        LogManager.logError(TAG, "camera not available");
    }

    /**
     * x and y are fractions of the view.
     */
    public void focusAt(double x, double y) {
        camera.focusAt(x, y);
    }

    public void setLogoPosition(double x, double y) {
        focusAt(x, y);
    }

    public void setTorchMode(String torchMode) {
        camera.setTorch("on".equals(torchMode));
    }

    public void setZoomScaled(double zoomScaled) {
        camera.setZoom(zoomScaled);
    }

    /**
     * "front" selects the front camera, anything else the back one; an open camera is reopened.
     */
    public void setCameraType(String cameraType) {
        int newFacing = "front".equals(cameraType) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (newFacing != facing) {
            facing = newFacing;
            // A closed camera just keeps the new facing for its next open.
            if (camera.isOpen()) {
                closeCamera();
                openCamera();
            }
        }
    }

    /**
     * Decoding is limited to this rectangle, in fractions of the view.
     */
    public void setScanArea(double x, double y, double width, double height) {
        // Takes effect from the next decoded frame.
        scanArea = new double[]{x, y, width, height};
    }

    /**
     * Frames of successful scans are saved in this directory; null stops saving.
     */
    public void setSaveSuccessFrameDir(String dir) {
        saveSuccessFrameDir = dir;
    }

    public abstract void disableSaveSuccessFrame();

    public void stopSaveFrame() {
        disableSaveSuccessFrame();
    }

    protected void onViewAttached() {
        // Without a display yet, the orientation helper stays unattached.
        if (getDisplay() != null) {
            orientationHelper.attach(getDisplay());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onViewAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationHelper.detach();
        // Leaving the window closes the camera and its decode thread; scanRequested stays set, so
        // a new surface opens it again.
        closeCamera();
    }
}
