/*
 * Wraps a shared scanning engine in an Android view that stacks a camera preview surface, a scan
 * overlay and an error indicator, and offers many settings calls that mostly forward straight to
 * the engine's asynchronous setters. The constructor builds engine setup parameters from the
 * context and the given settings, initializes the engine, and adds the three child views. Scanning
 * starts through a() and stops through stopScanning(), which register and remove the listeners and
 * the scan state callback. The preview surface reaches the engine either from the preview
 * callback's created() or from a() once the surface exists. Camera size and orientation events go
 * through a Handler into layoutPreview, which fits the preview into the view, and a weakly held
 * state listener swaps the overlay and error indicator on errors and completed frames.
 */
package app.scan.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.RelativeLayout;

import com.mirasense.scanditsdk.interfaces.BelritraSDK;
import com.mirasense.scanditsdk.interfaces.d_2;
import com.mirasense.scanditsdk.interfaces.f_2;
import com.mirasense.scanditsdk.interfaces.g_2;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ProcessFrameListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.barcodepicker.internal.EngineSetupParams;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.ScanStateUpdateCallback;
import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.SbIVideoPreview;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.ContextStatusException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Deprecated barcode picker view. It forwards its settings to the scanning engine and shows
 * the camera preview, the scan overlay and an error indicator.
 */
@Deprecated
@SuppressLint("ViewConstructor")
public class BarcodePickerView extends RelativeLayout implements BelritraSDK, SbCameraListener {

    /*
     * Internal data
     */
    private EngineThread engine = null;

    /**
     * Created in the constructor; its view is the bottom child, and layoutPreview resizes it.
     */
    private SbIVideoPreview previewSurface = null;
    private ScanOverlayImpl overlay = null;
    private ErrorIndicator errorIndicator = null;

    /**
     * Camera frame size reported by didInitializeCamera; both stay 0 until then, and layoutPreview
     * returns early on a zero size.
     */
    private int cameraWidth;
    private int cameraHeight;
    /**
     * When true, layoutPreview sizes the preview to the whole view instead of centering a fitted
     * rectangle; only d() sets it.
     */
    private boolean fillPreview;
    /**
     * True between a() and stopScanning(); the preview callback's destroyed() checks it to decide
     * whether to wait for the camera to close.
     */
    private boolean scanning;
    private ScanStateListener scanStateCallback = null;
    /**
     * Kept here so addListeners can hand it to the engine again after removeListeners cleared the
     * engine's copy.
     */
    private com.mirasense.scanditsdk.interfaces.a captureListener;

    /**
     * Filled by the a overloads and iterated by scanListener and processFrameListener on every
     * engine callback.
     */
    private List<d_2> scanListeners;
    private List<f_2> frameListeners;

    public BarcodePickerView(
            Context context,
            String appKey) {
        // Uses the default settings from ScanSettingsWrapper.create().
        this(context, appKey, ScanSettingsWrapper.create());
    }

    @Override
    public void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing facing, int width, int height) {
        // Stored so later orientation changes and preview size changes can re-run the layout with
        // the same camera size.
        this.cameraWidth = width;
        this.cameraHeight = height;

        // Posted to the handler so layoutPreview runs on the thread whose Looper the handler is
        // bound to, not on the thread delivering this camera callback; the frame width and height
        // travel in arg1 and arg2.
        handler.sendMessage(handler.obtainMessage(
                OrientationHandler.MSG_ORIENTATION, width, height, this));
    }

    @Override
    public int getCameraFacingDirection() {
        return engine.getCameraFacingDirection();
    }

    @Override
    public int getCameraPreviewImageHeight() {
        // Only logs a warning and returns 0; frame sizes come through the capture listener
        // instead.
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageHeight' is deprecated and does" +
                " not return the height of the frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)'" +
                " instead to get a stream of processed frames along with their width and height.");
        return 0;
    }

    @Override
    public byte[] getCameraPreviewImageOfFirstBarcodeRecognition() {
        // Logs a warning and returns null; no frame is kept by this view.
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageOfFirstBarcodeRecognition' is deprecated and does" +
                " not return frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' instead to" +
                " get a stream of processed frames.");
        return null;
    }

    @Override
    public int getCameraPreviewImageWidth() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageWidth' is deprecated and does" +
                " not return the height of the frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)'" +
                " instead to get a stream of processed frames along with their width and height.");
        return 0;
    }

    @Override
    public byte[] getMostRecentCameraPreviewImage() {
        Log.w("BelritraSDK", "The function 'getMostRecentCameraPreviewImage' is deprecated and does" +
                " not return frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' instead to" +
                " get a stream of processed frames.");
        return null;
    }

    @Override
    public Object getProperty(String name) {
        // Returns null for every name, including the keys that setProperty accepts.
        return null;
    }

    @Override
    public com.mirasense.scanditsdk.interfaces.e_2 getOverlayView() {
        return overlay;
    }

    @Override
    public void pauseScanning() {
        // Queued on the engine; the call returns before the pause takes effect.
        engine.pauseScanningAsync(null);
    }

    @Override
    public void reset() {
        // The overlay is reset on the calling thread at once, while the engine reset is only
        // queued.
        overlay.resetGUI();
        engine.resetAsync();
    }

    @Override
    public void set1DScanningEnabled(boolean enabled) {
        // Has no effect beyond logging an error; the 2dRecognition key of setProperty also lands
        // in the 2D counterpart below, which behaves the same way.
        Log.e("BelritraSDK", "set1DScanningEnabled is deprecated and does not do anything"
                + " anymore. Individually enable/disable symbologies instead of using this catch all."
                + " Turning on too many irrelevant symbologies will slow down the recognition"
                + " unnecessarily.");
    }

    @Override
    public void set2DScanningEnabled(boolean enabled) {
        Log.e("BelritraSDK", "set2DScanningEnabled is deprecated and does not do anything"
                + " anymore. Individually enable/disable symbologies instead of using this catch all."
                + " Turning on too many irrelevant symbologies will slow down the recognition"
                + " unnecessarily.");
    }

    @Override
    public void setAztecEnabled(boolean enabled) {
        // Each per-symbology setter like this one queues a single enable or disable on the engine
        // and returns at once.
        engine.setSymbologyEnabledAsync(Symbology.AZTEC, enabled);
    }

    @Override
    public void setCaptureListener(com.mirasense.scanditsdk.interfaces.a listener) {
        // The listener is also kept in the field, so addListeners registers it again when scanning
        // restarts after stopScanning cleared it.
        captureListener = listener;
        engine.setCaptureListenerAsync(captureListener);
    }

    @Override
    public void setCodabarEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.CODABAR, enabled);
    }

    @Override
    public void setCode11Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.CODE11, enabled);
    }

    @Override
    public void setCode128Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.CODE128, enabled);
    }

    @Override
    public void setCode25Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.CODE25, enabled);
    }

    @Override
    public void setCode39Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.CODE39, enabled);
    }

    @Override
    public void setCode93Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.CODE93, enabled);
    }

    @Override
    public void setDataMatrixEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.DATAMATRIX, enabled);
    }

    @Override
    public void setDeviceName(String deviceName) {
        engine.setDeviceNameAsync(deviceName);
    }

    @Override
    public void setEan13AndUpc12Enabled(boolean enabled) {
        // One switch drives both symbologies, so through this method they are enabled or disabled
        // together.
        engine.setSymbologyEnabledAsync(Symbology.EAN13, enabled);
        engine.setSymbologyEnabledAsync(Symbology.UPC12, enabled);
    }

    @Override
    public void setEan8Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.EAN8, enabled);
    }

    @Override
    public void setFiveDigitAddOnEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.FIVE_DIGIT_ADD_ON, enabled);
    }

    @Override
    public void setGS1DataBarEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.GS1_DATABAR, enabled);
    }

    @Override
    public void setGS1DataBarExpandedEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.GS1_DATABAR_EXPANDED, enabled);
    }

    @Override
    public void setGS1DataBarLimitedEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.GS1_DATABAR_LIMITED, enabled);
    }

    @Override
    public void setInverseRecognitionEnabled(boolean enabled) {
        engine.setInverseRecognitionEnabledAsync(enabled);
    }

    @Override
    public void setItfEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.ITF, enabled);
    }

    @Override
    public void setMaxNumCodesPerFrame(int number) {
        // Clamps the request to the range 1 to 6 before passing it on: 0 becomes 1, 10 becomes 6,
        // and 3 stays 3.
        int max = 6;
        int min = 1;
        engine.setMaxNumberOfCodesPerFrameAsync(Math.max(min, Math.min(max, number)));
    }

    @Override
    public void setMaxiCodeEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.MAXICODE, enabled);
    }

    @Override
    public void setMicroDataMatrixEnabled(boolean enabled) {
        // Micro Data Matrix goes through its own engine setter instead of a Symbology constant.
        engine.setMicroDataMatrixEnabledAsync(enabled);
    }

    @Override
    public void setMicroPdf417Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.MICRO_PDF417, enabled);
    }

    @Override
    public void setMsiPlesseyChecksumType(int type) {
        // The type code is passed on without any range check here.
        engine.setMsiPlesseyChecksumTypeAsync(type);
    }

    @Override
    public void setMsiPlesseyEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.MSI_PLESSEY, enabled);
    }

    @Override
    public void setPdf417Enabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.PDF417, enabled);
    }

    @Override
    public void setProperty(String key, Object value) {
        // Each key acts only when the value has the expected boxed type; an unknown key or a
        // mismatched type, such as an Integer for autofocus, is ignored without any message. A
        // null key throws a NullPointerException from key.equals.
        if (key.equals("blurryRecognition") && value instanceof Boolean) {
            engine.setBlurryRecognitionEnabledAsync((Boolean) value);
        } else if (key.equals("sharpRecognition") && value instanceof Boolean) {
            engine.setSharpRecognitionEnabledAsync((Boolean) value);
        } else if (key.equals("2dRecognition") && value instanceof Boolean) {
            set2DScanningEnabled((Boolean) value);
        } else if (key.equals("checkDefaultLocation") && value instanceof Boolean) {
            engine.setCheckDefaultLocationAsync((Boolean) value);
        } else if (key.equals("autofocus") && value instanceof Boolean) {
            engine.setAutoFocusEnabledAsync((Boolean) value);
        } else if (key.equals("highDensityMode") && value instanceof Boolean) {
            // The boolean becomes the engine's resolution mode: true gives 1, false gives 0.
            int resolutionMode = ((Boolean) value).booleanValue() ? 1 : 0;
            engine.setResolutionModeAsync(resolutionMode);
        } else if (key.equals("viewfinderCornerRadius") && value instanceof Integer) {
            // These two keys change only the overlay's drawing, not the engine.
            overlay.setViewfinderCornerRadius((Integer)value);
        } else if (key.equals("viewfinderLineWidth") && value instanceof Integer) {
            overlay.setViewfinderLineWidth((Integer)value);
        } else if (key.equals("glareCompensation") && value instanceof Boolean) {
            engine.setGlareCompensationEnabledAsync((Boolean)value);
        }
    }

    @Override
    public void setQrEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.QR, enabled);
    }

    @Override
    public void setScanningHotSpotHeight(float hotspotHeight) {
        engine.setScanningHotSpotHeightAsync(hotspotHeight);
    }

    @Override
    public void setTwoDigitAddOnEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.TWO_DIGIT_ADD_ON, enabled);
    }

    @Override
    public void setUpceEnabled(boolean enabled) {
        engine.setSymbologyEnabledAsync(Symbology.UPCE, enabled);
    }

    @Override
    public void setWorkingRange(WorkingRange range) {
        engine.setWorkingRangeAsync(range);
    }

    @Override
    public void setZoom(float percentage) {
        engine.setRelativeZoomAsync(percentage);
    }

    @Override
    public void stopScanning() {
        // Cleared before the engine calls so that a preview teardown from here on no longer waits
        // in the preview callback.
        scanning = false;
        removeListeners();
        engine.setScanStateUpdateCallbackAsync(null);
        // Waits on the calling thread for the engine to close the camera, unlike the queued calls
        // above.
        engine.blockUntilCameraClosed(null);
    }

    @Override
    public void switchTorchOn(boolean on) {
        engine.switchTorchOnAsync(on);
    }

    public BarcodePickerView(
            Context context,
            Class<?> activity,
            String appKey) {
        this(context, appKey, ScanSettingsWrapper.create());
    }

    public BarcodePickerView(
            Context context,
            Class<?> activity,
            String appKey,
            int cameraFacingPreference) {
        // Builds settings with the standard working range and the given camera facing preference.
        this(context, appKey,
                createSettingsWithParam(BelritraSDK.WorkingRange.STANDARD_RANGE, cameraFacingPreference));
    }

    public BarcodePickerView(
            Context context,
            Class<?> activity,
            String appKey,
            int cameraFacingPreference,
            BelritraSDK.WorkingRange range) {
        // Same as the previous constructor, but with a caller-chosen working range.
        this(context, appKey, createSettingsWithParam(range, cameraFacingPreference));
    }

    public BarcodePickerView(
            Context context,
            String appKey,
            int cameraFacingPreference) {
        this(context, appKey,
                createSettingsWithParam(BelritraSDK.WorkingRange.STANDARD_RANGE, cameraFacingPreference));
    }

    public BarcodePickerView(
            Context context,
            String appKey,
            int cameraFacingPreference,
            BelritraSDK.WorkingRange range) {
        this(context, appKey, createSettingsWithParam(range, cameraFacingPreference));
    }

    /**
     * Returns whether the engine is currently scanning.
     *
     * @return True if scanning, false otherwise.
     */
    @Override
    public boolean b() {
        return engine.isScanning();
    }

    /**
     * If the device has multiple cameras, switches between the front and the back camera.
     *
     * @return True if the camera could be switched, false otherwise.
     */
    @Override
    public boolean c() {
        // A current direction of 0 requests 1; any other current value, not only 1, requests 0.
        // The result is whatever the engine setter returns.
        if (getCameraFacingDirection() == 0) {
            return engine.setCameraFacingDirectionAsync(1);
        } else {
            return engine.setCameraFacingDirectionAsync(0);
        }
    }

    /**
     * Set by created() and cleared by destroyed(); a() reads it so it only hands over a surface
     * that created() has reported.
     */
    private boolean previewReady = false;
    /**
     * Tracks the preview surface lifecycle and gives the surface and the current rotation to the
     * engine once the surface exists.
     */
    private class PreviewCallback implements SbIVideoPreview.Callback {
        @Override
        public void changed(SbIVideoPreview videoPreview, int w, int h) {
            // Size changes before created() or after destroyed() are ignored.
            if (previewReady) {
                // Rotate if the device rotates.
                engine.setPreviewRotationAsync(getContext());
                // Layout waits for the camera size from didInitializeCamera; until then both
                // values are 0.
                if (cameraWidth > 0 && cameraHeight > 0)
                    layoutPreview(cameraWidth, cameraHeight);
            }
        }
        @Override
        public void created(SbIVideoPreview videoPreview, int w, int h) {
            // Handing the surface over here covers the case where a() ran before the surface
            // existed.
            engine.setPreviewSurfaceAsync(previewSurface);
            engine.setPreviewRotationAsync(getContext());
            previewReady = true;
        }
        @Override
        public void destroyed(SbIVideoPreview videoPreview) {
            // Cleared first so a() will not pass on the surface that is being destroyed.
            previewReady = false;
            // While scanning, this waits for the camera to close before returning, so the rest of
            // the surface teardown only proceeds after that.
            if (scanning)
                engine.blockUntilCameraClosed(null);
        }
        public boolean isPreviewReady() {
            return previewReady;
        }
    }
    private PreviewCallback previewCallback = null;

    /**
     * Returns whether the API level and the device model are supported.
     */
    public static boolean isDeviceSupported() {
        // Requires at least API level 8 and rejects a fixed list of device models; one entry is
        // matched by prefix, so every model name starting with it is rejected too.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
                !Build.MODEL.equals("GT-P1000") &&
                !Build.MODEL.equals("GT-P1010") &&
                !Build.MODEL.equals("GT-S5360") &&
                !Build.MODEL.equals("GT-S5830") &&
                !Build.MODEL.equals("GT-S5830i") &&
                !Build.MODEL.startsWith("GT-S6102") &&
                !Build.MODEL.equals("YP-G70") &&
                !Build.MODEL.equals("MT27i");
    }

    /**
     * Runs layoutPreview for MSG_ORIENTATION messages, with the view in obj and the camera width
     * and height in arg1 and arg2; other message codes are dropped.
     */
    private static class OrientationHandler extends Handler {
        static final int MSG_ORIENTATION = 0;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ORIENTATION:
                    ((BarcodePickerView)msg.obj).layoutPreview(msg.arg1, msg.arg2);
                    break;
            }
        }
    }
    /**
     * Built with the no-argument Handler constructor during field initialization, so it is bound
     * to the Looper of the thread that constructs this view.
     */
    private OrientationHandler handler = new OrientationHandler();

    /**
     * Fans each scan result out to every registered listener, casting the session to g_2; the
     * listeners run on the thread the engine calls from.
     */
    private OnScanListener scanListener = new OnScanListener() {
        @Override
        public void didScan(ScanSession session) {
            for (d_2 listener: scanListeners) {
                listener.a((g_2) session);
            }
        }
    };

    /**
     * Same fan-out for processed frames, passing the raw frame bytes with their width and height.
     */
    private ProcessFrameListener processFrameListener = new ProcessFrameListener() {
        @Override
        public void didProcess(byte[] data, int width, int height, ScanSession session) {
            for (f_2 listener : frameListeners) {
                listener.a(data, width, height, (g_2) session);
            }
        }
    };

    /**
     * Called from a(); registers the kept capture listener and both fan-out listeners with the
     * engine.
     */
    private void addListeners() {
        engine.setCaptureListenerAsync(captureListener);
        engine.addOnScanListenerAsync(scanListener);
        engine.addProcessingListenerAsync(
                BarcodePickerInternal.ProcessFrameListenerWrapper.create(processFrameListener));
    }

    /**
     * Counterpart of addListeners, called from stopScanning; the per-view listener lists
     * themselves are left as they are.
     */
    private void removeListeners() {
        engine.setCaptureListenerAsync(null);
        engine.removeOnScanListenerAsync(scanListener);
        engine.removeProcessingListenerAsync(
                BarcodePickerInternal.ProcessFrameListenerWrapper.create(processFrameListener));
    }

    @Override
    public void didCloseCamera(SbICamera camera) {
    }

    @Override
    public void didFail(String reason) {
    }

    /**
     * Receives scan state updates from the engine and reflects them in the overlay and error
     * indicator. It holds the view only through a weak reference, so the engine keeping this
     * callback does not keep the view reachable, and each method returns at once once the view has
     * been collected.
     */
    private static class ScanStateListener implements ScanStateUpdateCallback {
        /**
         * True while the error indicator is shown in place of the overlay; the swap happens once
         * per run of errors, while the text is updated on every error.
         */
        private boolean errorShown = false;
        private WeakReference<BarcodePickerView> viewRef;

        ScanStateListener(BarcodePickerView view) {
            viewRef = new WeakReference<BarcodePickerView>(view);
        }

        @Override
        public void onError(final ContextStatusException error) {
            final BarcodePickerView view = viewRef.get();
            if (view == null) return;
            // The visibility changes are posted to the handler's thread rather than made on the
            // thread that reports the error.
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!errorShown) {
                        view.overlay.setVisibility(INVISIBLE);
                        view.errorIndicator.setVisibility(VISIBLE);
                        errorShown = true;
                    }
                    view.errorIndicator.setText(error);
                }
            });
        }

        @Override
        public void onFrameCompleted(ScanSession session) {
            final BarcodePickerView view = viewRef.get();
            if (view == null) return;
            // The first completed frame after an error swaps the overlay back; the flag is cleared
            // here right away so later frames skip the post.
            if (errorShown) {
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.errorIndicator.setVisibility(INVISIBLE);
                        view.overlay.setVisibility(VISIBLE);
                    }
                });
                errorShown = false;
            }
            // Unlike the visibility swap, this overlay update runs on the calling thread.
            view.overlay.frameCompleted((ScanSessionImpl) session);
        }

        @Override
        public void onNoCameraAccess() {
            final BarcodePickerView view = viewRef.get();
            if (view == null) return;
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!errorShown) {
                        view.overlay.setVisibility(INVISIBLE);
                        view.errorIndicator.setVisibility(VISIBLE);
                        errorShown = true;
                    }
                    // Same swap as onError, with a fixed message instead of the exception.
                    view.errorIndicator.setText("The device failed to give access to the camera.");
                }
            });
        }

        @Override
        public void onOrientationChange() {
            BarcodePickerView view = viewRef.get();
            if (view == null) return;
            // Re-runs layoutPreview with the stored camera size; if the camera has not reported
            // yet both are 0 and layoutPreview returns at once.
            Message msg = new Message();
            msg.what = OrientationHandler.MSG_ORIENTATION;
            msg.obj = view;
            msg.arg1 = view.cameraWidth;
            msg.arg2 = view.cameraHeight;
            view.handler.sendMessage(msg);
        }

        @Override
        public void onScanStateChanged(int oldState) {
            BarcodePickerView view = viewRef.get();
            if (view == null) return;
            // Viewfinder activity follows the state code the engine passes: 1 and 4 turn it on, 0,
            // 2 and 3 turn it off, and any other code leaves it unchanged.
            switch(oldState) {
                case 0:
                case 2:
                case 3:
                    view.overlay.setViewFinderActive(false);
                    break;
                case 1:
                case 4:
                    view.overlay.setViewFinderActive(true);
                    break;
            }
        }
    }

    /**
     * Fits the camera frame into this view while keeping its aspect ratio, then either centers the
     * preview with equal margins or, with fillPreview, sizes it to the whole view.
     */
    protected void layoutPreview(int w, int h) {
        if (w == 0 || h == 0) return;

        // For one device model, the height becomes 1.25 times the width and the width takes the
        // old height, so 640 by 360 turns into 360 by 800.
        if (Build.MODEL.equals("Glass 2 (OEM)")) {
            int t = h;
            h = (int) (w * 1.25f);
            w = t;
        }
        int maxW = getWidth();
        int maxH = getHeight();

        // When the display is taller than wide, the frame width and height are swapped before
        // fitting, so 640 by 480 becomes 480 by 640.
        Point retinaSize = SbSystemUtils.getDisplaySize(getContext());
        if (retinaSize.y > retinaSize.x) {
            // swap w <=> h
            int t = w; w = h; h = t;
        }

        // Fit the preview into the view; the scaled side is rounded down to a multiple of 8.
        if ((float)maxW / (float)w < (float)maxH / (float)h) {
            // Height-limited case: the width scales with the view height and is cut down to a
            // multiple of 8, so a scaled width of 1003 becomes 1000.
            int scaledW = w * maxH / h;
            w = scaledW - (scaledW % 8);
            h = maxH;
        } else {
            // Width-limited case. Example: a 480 by 640 frame in a 1080 by 1920 view gives ratios
            // 2.25 and 3, so this branch runs; scaledH is 640 times 1080 over 480, which is 1440
            // and already a multiple of 8, giving a 1080 by 1440 preview.
            int scaledH = h * maxW / w;
            h = scaledH - (scaledH % 8);
            w = maxW;
        }

        if (!fillPreview) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);

            // Continuing the example, left is 0 and top is (1920 minus 1440) over 2, which is 240;
            // the black background shows in these margins. The overlay gets the same offsets so
            // its drawing lines up with the preview.
            int left = (maxW-w) / 2;
            int top = (maxH-h) / 2;
            params.leftMargin = params.rightMargin = left;
            params.topMargin = params.bottomMargin = top;

            previewSurface.getView().setLayoutParams(params);
            overlay.setPreviewMargins(left, top);
        } else {
            // Fill mode uses the full view size instead of the fitted w and h.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(getWidth(), getHeight());
            previewSurface.getView().setLayoutParams(params);
        }
    }

    /**
     * Enable or disable restricting the active scanning area.
     *
     * @param enabled whether active scanning area restriction should be set.
     */
    @Override
    public void b(boolean enabled) {
        engine.setRestrictActiveScanningAreaAsync(enabled);
    }

    /**
     * Check if the given camera facing preference is supported by this platform.
     *
     * @param cameraFacingPreference The camera facing preference.
     * @return true iff the given camera facing preference is supported by this platform.
     */
    @Override
    public boolean b(int cameraFacingPreference) {
        return engine.supportsCameraFacing(cameraFacingPreference);
    }

    public BarcodePickerView(
            Context context,
            String appKey,
            ScanSettingsWrapper scanSettings) {
        // Delegates with the legacy flag off.
        this(context, appKey, scanSettings, false);
    }

    /**
     * All other constructors delegate here. Sets up the engine, the overlay, the error
     * indicator and the preview surface.
     */
    protected BarcodePickerView(
            Context context,
            String appKey,
            ScanSettingsWrapper scanSettingsWrapper,
            boolean isLegacyWrapper) {
        super(context);
        cameraWidth = 0;
        cameraHeight = 0;

        fillPreview = false;
        scanning = false;
        scanStateCallback = null;
        captureListener = null;
        scanListeners = new ArrayList<d_2>();
        frameListeners = new ArrayList<f_2>();

        EngineSetupParams params = new EngineSetupParams();
        params.appKey = appKey;
        params.packageName = context.getPackageName();
        // The engine parameters get a clone of the wrapper's settings.
        params.scanSettings = scanSettingsWrapper.getScanSettings().clone();
        params.workingDirectory = context.getFilesDir();

        // These are static flags, so they apply to every DeviceProfile created after this point,
        // and they are set before DeviceProfile.create runs below; a property value above 0 turns
        // a flag on.
        DeviceProfile.FORCE_TEXTURE_VIEW = scanSettingsWrapper.getProperty("forceTextureView") > 0;
        DeviceProfile.FORCE_SURFACE_VIEW = scanSettingsWrapper.getProperty("forceSurfaceView") > 0;
        params.deviceProfile = DeviceProfile.create(context, Build.MODEL);
        // The platform's ANDROID_ID secure setting is used as the device id.
        params.deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.isLegacy = isLegacyWrapper;
        // The context is held only weakly in the parameters.
        params.context = new WeakReference<Context>(context);
        params.deviceProfile.adjustSettings(scanSettingsWrapper.getScanSettings());

        // Obtained through getInstance rather than constructed here; initialization and this
        // view's camera listener registration are then queued on it, and camera events come back
        // through didInitializeCamera.
        engine = EngineThread.getInstance();
        engine.initializeAsync(params);
        engine.addCameraListenerAsync(this);

        overlay = new ScanOverlayImpl(
                context,
                engine,
                params.deviceProfile,
                params.isLegacy,
                scanSettingsWrapper.getScanSettings());
        errorIndicator = new ErrorIndicator(context);

        errorIndicator.setVisibility(INVISIBLE);
        // Created once here and registered with the engine only while scanning, in a().
        scanStateCallback = new ScanStateListener(this);

        // Places the viewfinder at the hotspot from the settings the engine received.
        overlay.setViewfinderCenter(params.scanSettings.getScanningHotSpot());

        previewCallback = new PreviewCallback();
        previewSurface = SbICamera.createPreviewSurface(
                context,
                previewCallback,
                params.deviceProfile,
                scanSettingsWrapper.getScanSettings());

        RelativeLayout.LayoutParams fillLayout =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        // Added in this order so the overlay draws above the preview and the error indicator above
        // both; each starts filling the parent until layoutPreview resizes the preview.
        addView(previewSurface.getView(), fillLayout);
        addView(overlay, fillLayout);
        addView(errorIndicator, fillLayout);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void a(d_2 listener) {
        // Duplicates are detected by identity, so the same object added twice is kept once, while
        // an equal but distinct object is added again.
        for (d_2 current : scanListeners) {
            if (current == listener) return;
        }
        scanListeners.add(listener);
    }

    @Override
    public void a(byte[] imgData, int width, int height) {
        // Queues a caller-supplied image for processing by the engine.
        engine.processImageAsync(imgData, width, height);
    }

    @Override
    public void a(ScanSettingsWrapper scanSettingsWrapper) {
        // Applies the settings and then calls a(), so applying settings here also starts scanning.
        engine.applyScanSettingsAsync(scanSettingsWrapper.getScanSettings().clone(), null);
        a();
    }


    /**
     * Start the scanning process.
     *
     * This is an asynchronous operation. It registers the listeners and the scan state callback
     * with the engine, starts the engine and hands it the preview surface if that is ready.
     */
    @Override
    public void a() {
        // Set first so the preview callback treats the view as scanning from here on.
        scanning = true;
        // Listeners and the state callback are queued ahead of the start request.
        addListeners();
        engine.setScanStateUpdateCallbackAsync(scanStateCallback);
        engine.startScanningAsync(false, null);
        // If the surface is not created yet, the preview callback's created() hands it over later.
        if (previewCallback.isPreviewReady())
            engine.setPreviewSurfaceAsync(previewSurface);
        engine.setPreviewRotationAsync(getContext());
    }

    @Override
    public void a(f_2 listener) {
        // No duplicate check here, unlike the scan listener overload, so adding the same listener
        // twice makes it run twice per frame.
        frameListeners.add(listener);
    }

    @Override
    public void a(boolean enabled) {
        engine.setForce2DRecognitionEnabledAsync(enabled);
    }

    @Override
    public boolean a(int direction) {
        // Returns false without calling the engine when the camera already faces the requested
        // direction.
        if (getCameraFacingDirection() != direction)
            return engine.setCameraFacingDirectionAsync(direction);
        return false;
    }

    @Override
    public void a(float fractionX, float fractionY) {
        // Engine and overlay get the same fractions so the drawn viewfinder sits at the hotspot
        // the engine scans around.
        engine.setScanningHotSpotAsync(fractionX, fractionY);
        overlay.setViewfinderCenter(new PointF(fractionX, fractionY));
    }

    @Override
    public void a(int highDensityModePercentage, RectF activeScanningArea) {
        engine.setActiveScanningAreaAsync(highDensityModePercentage, activeScanningArea);
    }

    @Override
    public void d() {
        // Takes effect at the next layoutPreview call.
        fillPreview = true;
    }

    @Override
    public void e() {
        // Resets the overlay and then queues the resume; pairs with pauseScanning.
        overlay.resetGUI();
        engine.resumeScanningAsync(null);
    }

    @Override
    public void setZoom(int zoomLevel) {
        // Absolute zoom level, beside the setZoom(float) overload that passes a relative value.
        engine.setAbsoluteZoomAsync(zoomLevel);
    }


    /**
     * Helper method that returns the default scan settings.
     *
     * @param workingRange The desired working range.
     * @return The default scan settings.
     */
    protected static ScanSettingsWrapper createSettings(final BelritraSDK.WorkingRange workingRange) {
        // Starts from the defaults and sets only the working range.
        ScanSettingsWrapper result = ScanSettingsWrapper.create();
        result.setWorkingRange(workingRange);
        return result;
    }

    /**
     * Helper method that returns the scan settings with a certain working range and camera facing
     * preference.
     *
     * @param workingRange The desired working range.
     * @param cameraFacingPreference The desired camera facing preference.
     * @return The default scan settings.
     */
    protected static ScanSettingsWrapper createSettingsWithParam(final BelritraSDK.WorkingRange workingRange, int cameraFacingPreference) {
        // Starts from the defaults and overrides only the working range and the camera facing
        // preference.
        ScanSettingsWrapper result = ScanSettingsWrapper.create();
        result.setWorkingRange(workingRange);
        result.setCameraFacingPreference(cameraFacingPreference);
        return result;
    }
}
