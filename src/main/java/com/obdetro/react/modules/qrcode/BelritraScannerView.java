package com.obdetro.react.modules.qrcode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.belritra.barcodepicker.BarcodePicker;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.recognition.Barcode;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Scanner view on the Belritra engine, the twin of the ZXing scanner view: recognized codes go to
 * JS as "topChange" of this view (data, type named as in BarcodeFormats, engine "belritra", and
 * frameSavePath when frames are saved); missing camera access is the device event
 * "onCameraNoAccess". The scan area is given in fractions of the view.
 */
public class BelritraScannerView extends BarcodePicker implements IScanner, OnScanListener, NoCameraAccessListener {

    private static final String TAG = "BelritraScannerView";
    /**
     * The formats BarcodeFormats can name.
     */
    private static final int[] SYMBOLOGIES = {Barcode.SYMBOLOGY_EAN13, Barcode.SYMBOLOGY_EAN8, Barcode.SYMBOLOGY_UPCA,
            Barcode.SYMBOLOGY_UPCE, Barcode.SYMBOLOGY_DATA_MATRIX, Barcode.SYMBOLOGY_QR, Barcode.SYMBOLOGY_CODE39,
            Barcode.SYMBOLOGY_CODE128, Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5};

    private final ReactContext reactContext;
    private final ScanSettings settings;
    /**
     * Setters write this, and the camera and scan callbacks read it.
     */
    private volatile String saveSuccessFrameDir;
    private byte[] lastFrame;
    private Camera.Size lastFrameSize;

    /**
     * The settings are built before super() so the same object goes to the engine and is kept for
     * later changes.
     */
    public BelritraScannerView(ThemedReactContext context) {
        this(context, createSettings());
    }

    private BelritraScannerView(ThemedReactContext context, ScanSettings settings) {
        super(context, settings);
        this.reactContext = context;
        this.settings = settings;
        NoCameraAccessIndicator indicator = new NoCameraAccessIndicator(context);
        indicator.setOnNoCameraAccessListener(this);
        // The indicator reports missing camera access through onNoCameraAccess.
        setErrorIndicator(indicator);
        setOnScanListener(this);
    }

    private static ScanSettings createSettings() {
        ScanSettings settings = ScanSettings.create();
        for (int symbology : SYMBOLOGIES) {
            settings.setSymbologyEnabled(symbology, true);
        }
        return settings;
    }

    @Override
    public void setScanArea(double x, double y, double width, double height) {
        // Converts x, y, width, height to left, top, right, bottom; x 0.1 with width 0.8 gives
        // left 0.1 and right 0.9.
        RectF area = new RectF((float) x, (float) y, (float) (x + width), (float) (y + height));
        // The same area is used in both orientations, so rotating the device does not move it.
        settings.setActiveScanningArea(ScanSettings.ORIENTATION_PORTRAIT, area);
        settings.setActiveScanningArea(ScanSettings.ORIENTATION_LANDSCAPE, area);
        settings.setRestrictedAreaScanningEnabled(true);
        // Changed settings go to the engine through applyScanSettings.
        applyScanSettings(settings);
    }

    @Override
    public void setShowScanArea(boolean showScanArea) {
        getOverlayView().drawViewfinder(showScanArea);
    }

    @Override
    public void setTorchMode(String torchMode) {
        // Anything but "on", including null, turns the torch off.
        switchTorchOn("on".equals(torchMode));
    }

    /**
     * 0 is no zoom, 1 the camera's largest.
     */
    @Override
    public void setZoomScaled(double zoomScaled) {
        // The value is passed on without clamping to 0..1.
        settings.setRelativeZoom((float) zoomScaled);
        applyScanSettings(settings);
    }

    /**
     * "front" prefers the front camera, anything else the back one; a running scan restarts.
     */
    @Override
    public void setCameraType(String cameraType) {
        // Null and any value other than "front" choose the back camera.
        settings.setCameraFacingPreference("front".equals(cameraType) ? ScanSettings.CAMERA_FACING_FRONT : ScanSettings.CAMERA_FACING_BACK);
        // A scanner that is stopped is not started here.
        if (isScanning()) {
            stopScanning();
            startScanning();
        }
    }

    /**
     * The engine focuses by itself and takes no focus point.
     */
    @Override
    public void focusAt(double x, double y) {
        LogManager.logDebug(TAG, "focus point ignored: " + x + "," + y);
    }

    @Override
    public void setLogoPosition(double x, double y) {
        // Like focusAt, this only logs the position.
        focusAt(x, y);
    }

    @Override
    public void setSaveSuccessFrame(String saveSuccessFrame) {
        saveSuccessFrameDir = saveSuccessFrame;
    }

    @Override
    public void stopSaveFrame() {
        saveSuccessFrameDir = null;
        // Dropping the frame makes saveFrame return null until a new frame is kept.
        lastFrame = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the latest frame is held, and only while a save directory is set.
        if (saveSuccessFrameDir != null && data != null) {
            lastFrame = data;
            lastFrameSize = camera.getParameters().getPreviewSize();
        }
        // The engine still needs every frame to recognize codes.
        super.onPreviewFrame(data, camera);
    }

    @Override
    public void didScan(ScanSession session) {
        List<Barcode> codes = session.getNewlyRecognizedCodes();
        if (codes.isEmpty()) {
            return;
        }
        // Only the first newly recognized code is reported; others from the same session are
        // dropped.
        Barcode code = codes.get(0);
        WritableMap event = Arguments.createMap();
        event.putString("data", code.getData());
        event.putString("type", code.getSymbologyName().toUpperCase(Locale.US));
        event.putString("engine", "belritra");
        String frameSavePath = saveFrame();
        if (frameSavePath != null) {
            event.putString("frameSavePath", frameSavePath);
        }
        // "topChange" is sent with this view's id, so only this view's onChange handler gets it.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
    }

    /**
     * Writes the frame the code was found in as a JPEG into the save directory.
     */
    private String saveFrame() {
        // Read into locals so a stopSaveFrame during the write cannot null them after the check.
        String dir = saveSuccessFrameDir;
        byte[] frame = lastFrame;
        if (dir == null || frame == null) {
            return null;
        }
        // Two saves within the same millisecond write to the same file.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        Camera.Size size = lastFrameSize;
        try (OutputStream out = new FileOutputStream(file)) {
            // The preview bytes are treated as NV21 and the whole frame is compressed at JPEG
            // quality 90.
            new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // On failure the event is still sent, without frameSavePath.
            LogManager.logError(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void onNoCameraAccess() {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onCameraNoAccess", null);
    }

    /**
     * Releases the camera when the view leaves the screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the scan here releases the camera for other views.
        stopScanning();
    }
}
