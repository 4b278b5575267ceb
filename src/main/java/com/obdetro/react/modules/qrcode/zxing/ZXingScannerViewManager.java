/*
 * Registers the scanner view with React Native under the name "RNBarcodeScannerView", creates each
 * instance from the application context, forwards props to view setters and turns the "start" and
 * "stop" commands into scanning calls. Props reach these setters through
 * ZXingScannerPropertySetter, and commands reach receiveCommand by the numeric ids published in
 * getCommandsMap.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.evsafen.sdk.utils.LogManager;

import java.util.Map;

import javax.annotation.Nullable;

public class ZXingScannerViewManager extends ViewGroupManager<ZXingScannerView> {

    private static final String REACT_CLASS = "RNBarcodeScannerView";

    private static final int CODE_STOP_SCANNING = 2;
    private static final int CODE_START_SCANNING = 1;

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JavaScript sends the command by name; receiveCommand gets the matching int, 1 to start
        // and 2 to stop.
        return MapBuilder.of(
                "start", CODE_START_SCANNING,
                "stop", CODE_STOP_SCANNING
        );
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ZXingScannerView view, @Nullable String torchMode) {
        // A null torch mode leaves the current mode unchanged.
        if (torchMode != null) {
            view.setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ZXingScannerView view, ReadableMap readableMap) {
        // A null map is ignored; otherwise the x and y values set the camera's focus point through
        // focusAt.
        if (readableMap == null) {
            return;
        }
        view.focusAt(readableMap.getDouble("x"), readableMap.getDouble("y"));
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(ZXingScannerView view, @Nullable String camerType) {

    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ZXingScannerView view, double scale) {
        view.setZoomScaled(scale);
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ZXingScannerView view, ReadableMap readableMap) {
        if (readableMap == null) {
            return;
        }
        // The four values pass through unchanged; the view treats them as fractions of its size
        // when it draws the outline.
        view.setScanArea(readableMap.getDouble("x"), readableMap.getDouble("y"), readableMap.getDouble("width"), readableMap.getDouble("height"));
    }

    @Override
    public void addView(ZXingScannerView parent, View child, int index) {
        // React child n is inserted at view index n + 1, so whatever the view holds at index 0
        // stays beneath all React children in drawing order.
        parent.addView(child, index + 1);
    }

    @Override
    public ZXingScannerView createViewInstance(ThemedReactContext context) {
        // Using the application context selects the constructor that sets the view's reactContext,
        // which event emission relies on.
        return new ZXingScannerView(context.getReactApplicationContext());
    }

    @Override
    public void onDropViewInstance(ZXingScannerView view) {
        super.onDropViewInstance(view);
        LogManager.logDebug("track", "onDropViewInstance");
    }

    @Override
    public void receiveCommand(ZXingScannerView view, int commandType, @Nullable ReadableArray args) {
        // Unknown command ids fall through to the default and are ignored.
        switch (commandType) {
            case CODE_START_SCANNING: {
                startScanning(view);
                break;
            }

            case CODE_STOP_SCANNING: {
                LogManager.logDebug("track", "receiveCommand 停止扫描二维码");
                stopScanning(view);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    private void startScanning(ZXingScannerView scannerView) {
        scannerView.startScanning();
    }

    private void stopScanning(ZXingScannerView scannerView) {
        scannerView.stopScanning();
    }
}
