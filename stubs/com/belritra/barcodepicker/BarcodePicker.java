// Stand-in for the Belritra (renamed Scandit) SDK's BarcodePicker. The camera is Android's
// android.hardware.Camera (under Robolectric its shadow): startScanning opens it and each preview
// frame (NV21) goes to the recognition stand-in, which decodes it with zxing; recognized codes go
// to the OnScanListener on the camera's callback thread. The preview image itself is not drawn.
// Without camera permission or a camera, the error indicator shows why (as the SDK does). A key the
// licence check refuses (BelritraLicense: every key) opens no camera: the picker shows the refusal.
package com.belritra.barcodepicker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.BarcodeScanner;

import java.util.ArrayList;
import java.util.List;

public class BarcodePicker extends RelativeLayout implements Camera.PreviewCallback {
    private final ScanOverlayImpl overlay;
    private final BarcodeScanner scanner = new BarcodeScanner();
    private final List<Barcode> allCodes = new ArrayList<>();
    private ErrorIndicator errorIndicator;
    private ErrorIndicator refusal;
    private ScanSettings settings;
    private OnScanListener onScanListener;
    private Camera camera;
    private int frameWidth;
    private int frameHeight;
    private boolean paused;

    public BarcodePicker(Context context) {
        this(context, ScanSettings.create());
    }

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        if (TextUtils.isEmpty(BelritraLicense.getAppKey())) {
            throw new IllegalStateException("No app key: call BelritraLicense.setAppKey before creating a BarcodePicker");
        }
        this.settings = settings;
        overlay = new ScanOverlayImpl(context, settings);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setErrorIndicator(new ErrorIndicator(context));
        setBackgroundColor(Color.BLACK);
    }

    /** Replaces the view that shows camera errors (its setText receives the message). */
    protected void setErrorIndicator(ErrorIndicator indicator) {
        if (errorIndicator != null) {
            removeView(errorIndicator);
        }
        errorIndicator = indicator;
        indicator.setVisibility(INVISIBLE);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ScanOverlay getOverlayView() {
        return overlay;
    }

    public void setOnScanListener(OnScanListener listener) {
        onScanListener = listener;
    }

    public void applyScanSettings(ScanSettings settings) {
        this.settings = settings;
        overlay.applyScanSettings(settings);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                params.setZoom(Math.round(settings.getRelativeZoom() * params.getMaxZoom()));
                camera.setParameters(params);
            }
        }
    }

    public void startScanning() {
        if (!BelritraLicense.isAccepted(BelritraLicense.getAppKey())) {
            Log.e("BarcodePicker", "app key refused by the licence check: " + BelritraLicense.getAppKey());
            if (refusal == null) {
                refusal = new ErrorIndicator(getContext());
                refusal.setText("The app key is not licensed: no scanning.");
                overlay.setVisibility(INVISIBLE);
                addView(refusal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            return;
        }
        if (camera == null) {
            camera = openCamera();
            if (camera == null) {
                overlay.setVisibility(INVISIBLE);
                errorIndicator.setVisibility(VISIBLE);
                errorIndicator.setText("The device failed to give access to the camera.");
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            applyScanSettings(settings);
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        errorIndicator.setVisibility(INVISIBLE);
        overlay.setVisibility(VISIBLE);
        paused = false;
    }

    private Camera openCamera() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        int facing = settings.getCameraFacingPreference() == ScanSettings.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing || id == Camera.getNumberOfCameras() - 1) {
                try {
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public void pauseScanning() {
        paused = true;
    }

    public void resumeScanning() {
        paused = false;
    }

    public boolean isScanning() {
        return camera != null && !paused;
    }

    public void stopScanning() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        paused = false;
        allCodes.clear();
        overlay.showCode(null, 0, 0, false);
    }

    public void switchTorchOn(boolean on) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes != null && modes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        }
    }

    /** The part of the frame to decode: the restricted scan area, turned into frame coordinates. */
    private Rect frameArea(boolean portrait) {
        RectF a = new RectF(0, 0, 1, 1);
        if (settings.isRestrictedAreaScanningEnabled()) {
            RectF v = settings.getActiveScanningArea(portrait ? ScanSettings.ORIENTATION_PORTRAIT : ScanSettings.ORIENTATION_LANDSCAPE);
            // A portrait view shows the frame turned 90 degrees clockwise.
            a = portrait ? new RectF(v.top, 1 - v.right, v.bottom, 1 - v.left) : v;
        }
        Rect r = new Rect((int) (a.left * frameWidth), (int) (a.top * frameHeight),
                (int) (a.right * frameWidth), (int) (a.bottom * frameHeight));
        return r.intersect(0, 0, frameWidth, frameHeight) ? r : new Rect();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (camera == null || paused || data == null) {
            return;
        }
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final List<Barcode> codes = scanner.processFrame(data, frameWidth, frameHeight, frameArea(portrait),
                settings.getEnabledSymbologies());
        if (codes.isEmpty()) {
            return;
        }
        allCodes.addAll(codes);
        overlay.showCode(codes.get(0).getLocation(), frameWidth, frameHeight, portrait);
        final boolean[] request = new boolean[2];
        ScanSession session = new ScanSession() {
            @Override
            public List<Barcode> getNewlyRecognizedCodes() {
                return codes;
            }

            @Override
            public List<Barcode> getAllRecognizedCodes() {
                return new ArrayList<>(allCodes);
            }

            @Override
            public void pauseScanning() {
                request[0] = true;
            }

            @Override
            public void stopScanning() {
                request[1] = true;
            }
        };
        if (onScanListener != null) {
            onScanListener.didScan(session);
        }
        if (request[1]) {
            stopScanning();
        } else if (request[0]) {
            pauseScanning();
        }
    }
}
