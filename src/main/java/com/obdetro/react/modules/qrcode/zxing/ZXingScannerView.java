/*
 * A React Native scanner view, built on BaseScannerView, that starts scanning only once camera
 * access is granted, pauses and resumes with the host activity, and reports results to JavaScript.
 * startScanning clears the stopped flag and asks CameraManager for the camera; the base scanner
 * starts in onCameraGranted when access is given, and stopScanning releases the camera again. The
 * resumeNeeded and stopped flags let a host pause schedule a restart only when the view was not
 * already stopped. Decoded barcodes go out as a "topChange" event addressed to this view's id,
 * while connection and no-access notices go through the global device event emitter.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.modules.qrcode.IScanner;
import com.obdetro.react.utils.CameraManager;
import com.evsafen.barcode.BarcodeFormats;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.syletix.DecodeCodeInfo;
import com.zxing.BaseScannerView;

import java.util.Locale;

public final class ZXingScannerView extends BaseScannerView implements CameraManager.CameraUser, LifecycleEventListener, IScanner {

    private static final String TAG = "ZXingBarcodePicker";
    /**
     * Set when a host pause stops a running scan and cleared by the next resume, which restarts
     * scanning.
     */
    private boolean resumeNeeded = false;
    /**
     * The four edges are -1 until setScanArea is called; after that they hold fractions of the
     * view size, and after the first draw they hold pixels.
     */
    float scanLeft = -1.0f;
    float scanTop = -1.0f;
    float scanRight = -1.0f;
    float scanBottom = -1.0f;
    /**
     * Built lazily in dispatchDraw; a null paint also marks that the scan edges are still
     * fractions and need converting to pixels.
     */
    private Paint outlinePaint;
    private boolean showScanArea = false;
    private boolean stopped;
    /**
     * Set only by the constructor that takes a ReactApplicationContext; the two AttributeSet
     * constructors leave it null.
     */
    private ReactApplicationContext reactContext;

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZXingScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 与设备连接成功
     */
    private void sendConnectToDevice() {
        // The connectToDevice event, with key "success", is emitted one second later through the
        // view's own message queue, not immediately on attach.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                WritableMap event = Arguments.createMap();
                event.putString("key", "success");
                emitEvent(reactContext, "connectToDevice", event);
            }
        }, 1000);
    }

    @Override
    public void disableSaveSuccessFrame() {
        setSaveSuccessFrameDir(null);
    }

    @Override
    protected void onViewAttached() {
        super.onViewAttached();
        sendConnectToDevice();

        // Registration is posted to the main handler and skipped when reactContext is null;
        // onDetachedFromWindow removes the same listener.
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (reactContext != null) {
                    reactContext.addLifecycleEventListener(ZXingScannerView.this);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The base content is drawn first so the outline lands on top of it.
        super.dispatchDraw(canvas);

        // A negative left edge means no scan area has been set yet, so nothing is drawn.
        if (showScanArea && !(scanLeft < 0)) {
            // This runs on the first draw and again after each setScanArea, which nulls the paint,
            // so every new area is converted only once; for example a left edge of 0.1 on a view
            // 1080 px wide becomes 108 px.
            if (outlinePaint == null) {
                outlinePaint = new Paint();
                outlinePaint.setColor(0xffff0000);
                // The stroke width is 1 dp converted to pixels for the current screen density.
                outlinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                // scan area is given as fractions of the view size; convert to pixels once
                scanLeft = scanLeft * getWidth();
                scanTop = scanTop * getHeight();
                scanRight = scanRight * getWidth();
                scanBottom = scanBottom * getHeight();
            }

            // The four lines trace the rectangle: top, right side, bottom, then left side.
            canvas.drawLine(scanLeft, scanTop, scanRight, scanTop, outlinePaint);
            canvas.drawLine(scanRight, scanTop, scanRight, scanBottom, outlinePaint);
            canvas.drawLine(scanRight, scanBottom, scanLeft, scanBottom, outlinePaint);
            canvas.drawLine(scanLeft, scanBottom, scanLeft, scanTop, outlinePaint);
        }
    }

    public ZXingScannerView(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    protected void stopWithContext(Context context) {
        ((ReactContext) context).getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                ZXingScannerView.super.stopWithContext(activity);
            }
        });
    }

    @Override
    protected void startWithContext(Context context) {
        ((ReactContext) context).getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                ZXingScannerView.super.startWithContext(activity);
            }
        });
    }

    @Override
    protected void notifyCameraNoAccess() {
        super.notifyCameraNoAccess();
        // JavaScript receives onCameraNoAccess with no payload.
        emitEvent(reactContext, "onCameraNoAccess", null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reactContext.removeLifecycleEventListener(this);
    }

    @Override
    public void onBarcodeScanned(DecodeCodeInfo decodeCodeInfo) {
        super.onBarcodeScanned(decodeCodeInfo);
        // The numeric code type is turned into a format name through BarcodeFormats before logging
        // and sending.
        String code = codeTypeName(decodeCodeInfo.getCodeType());

        LogManager.logDebug(TAG, String.format("type:%s  content:%s", code, decodeCodeInfo.getDecodeResult()));
        sendBarcodeEvent(decodeCodeInfo.getDecodeResult(), code, decodeCodeInfo.getFrameSavePath());
    }

    @Override
    public void onHostResume() {
        // The flag is cleared before restarting, so a second resume without a pause in between
        // does not start scanning again.
        if (resumeNeeded) {
            resumeNeeded = false;
            startScanning();
        }
    }

    @Override
    public void onHostPause() {
        // When scanning was already stopped, for example by the stop command, resumeNeeded stays
        // false and the next resume does not restart it.
        if (stopped) {
            return;
        }

        resumeNeeded = true;
        stopScanning();
    }

    @Override
    public void onHostDestroy() {
        // No-op
    }

    @Override
    public void setSaveSuccessFrame(String dir) {
        setSaveSuccessFrameDir(dir);
    }

    @Override
    public void setShowScanArea(boolean isShow) {
        showScanArea = isShow;
    }

    @Override
    public void setScanArea(double x, double y, double width, double height) {
        super.setScanArea(x, y, width, height);

        scanLeft = (float) x;
        scanTop = (float) y;
        // The right and bottom edges are the sums of origin and size; for example x 0.1 and width
        // 0.8 give a left edge of 0.1 and a right edge of 0.9.
        scanRight = (float) (x + width);
        scanBottom = (float) (y + height);
        // new fractional edges must be converted to pixels again on the next draw
        outlinePaint = null;
    }

    @Override
    public String getBizName() {
        return "Biz_scan_zxing";
    }

    @Override
    public void stopScanning() {
        LogManager.logKeyValue("com.scanner", "stopScan");
        // The flag is set before the base stop and camera release so a later host pause sees the
        // view as stopped.
        stopped = true;
        super.stopScanning();
        CameraManager.releaseCamera(this);
    }

    @Override
    public void startScanning() {
        LogManager.logKeyValue("com.scanner", "startScan");
        stopped = false;
        // The base scanner is not started here; that happens in onCameraGranted once CameraManager
        // reports the camera can be used.
        CameraManager.requestCamera(this);
    }

    @Override
    public void onCameraGranted(boolean canUse) {
        LogManager.logKeyValue("com.scanner", "onCameraCanUse:" + canUse);
        // When the camera cannot be used nothing starts, yet stopped stays false.
        if (canUse) {
            super.startScanning();
        }
    }

    private void emitEvent(ReactContext context, String eventName, @Nullable WritableMap event) {
        // Events sent this way go to global listeners by name and carry no view id.
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, event);
    }

    private void sendBarcodeEvent(String data, String type, String frameSavePath) {
        WritableMap event = Arguments.createMap();
        event.putString("data", data);
        event.putString("type", type);
        event.putString("engine", "wscan");
        if (frameSavePath != null) {
            event.putString("frameSavePath", frameSavePath);
        }

        // topChange is addressed to this view's id, so the result reaches the JS component bound
        // to this instance; the payload always carries engine "wscan".
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "topChange", event);

        LogManager.logDebug(TAG, String.format(Locale.US, "zxing send event to js - data = %s. type = %s", data, type));
    }

    private String codeTypeName(int codeType) {
        return BarcodeFormats.getFormatName(codeType);
    }

    private Context asContext(ReactApplicationContext reactContext) {
        return reactContext;
    }
}
