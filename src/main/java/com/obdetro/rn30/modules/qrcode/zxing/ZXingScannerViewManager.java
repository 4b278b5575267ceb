/*
 * Exposes the ZXing scanner view to JavaScript as RNBarcodeScannerView, passing zoom, torch, scan
 * area and logo position props to the view and turning the start and stop commands into scanning
 * calls. The manager keeps no state of its own, so each call acts only on the view it is given.
 */
package com.obdetro.rn30.modules.qrcode.zxing;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.modules.qrcode.zxing.ZXingScannerView;
import com.evsafen.sdk.utils.LogFacade;

import java.util.Map;

import javax.annotation.Nullable;

public class ZXingScannerViewManager extends ViewGroupManager<ZXingScannerView> {

    private static final String REACT_CLASS = "RNBarcodeScannerView";

    /**
     * The ids map to the names in getCommandsMap, which is how JavaScript sends them as integers.
     */
    private static final int COMMAND_START = 1;
    private static final int COMMAND_STOP = 2;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ZXingScannerView createViewInstance(ThemedReactContext context) {
        return new ZXingScannerView(context.getReactApplicationContext());
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "start", COMMAND_START,
                "stop", COMMAND_STOP
        );
    }

    /**
     * Ids other than start and stop are ignored, and the args array is never read.
     */
    @Override
    public void receiveCommand(ZXingScannerView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case COMMAND_START:
                startScanning(root);
                break;
            case COMMAND_STOP:
                LogFacade.logDebug("track", "receiveCommand 停止扫描二维码");
                stopScanning(root);
                break;
        }
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ZXingScannerView view, double zoomScaled) {
        view.setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ZXingScannerView view, @Nullable String torchMode){
        // A null torch mode leaves the current torch setting unchanged.
        if (torchMode != null) {
            view.setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(ZXingScannerView view, @Nullable String cameraType){

    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ZXingScannerView view, ReadableMap scanArea) {
        // A null map keeps the previous scan area. Otherwise all four keys are read, so a map with
        // x, y, width and height replaces the whole area at once.
        if (scanArea == null) {
            return;
        }
        double x = scanArea.getDouble("x");
        double y = scanArea.getDouble("y");
        double w = scanArea.getDouble("width");
        double h = scanArea.getDouble("height");
        view.setScanArea(x, y, w, h);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ZXingScannerView view, ReadableMap logoPosition) {
        // As with the scan area, a null map keeps the current logo position.
        if (logoPosition == null) {
            return;
        }
        double logoX = logoPosition.getDouble("x");
        double logoY = logoPosition.getDouble("y");
        view.setLogoPosition(logoX, logoY);
    }

    private void startScanning(ZXingScannerView view) {
        view.startScanning();
    }

    private void stopScanning(ZXingScannerView view) {
        view.stopScanning();
    }

    /**
     * React children are put one slot later than React's index. For example, React index 0 goes to
     * native index 1, so native index 0 stays ahead of every React child.
     */
    @Override
    public void addView(ZXingScannerView parent, View child, int index) {
        parent.addView(child, index + 1);
    }

    /**
     * Only logs after the base class has dropped the view.
     */
    @Override
    public void onDropViewInstance(ZXingScannerView view) {
        super.onDropViewInstance(view);
        LogFacade.logDebug("track", "onDropViewInstance");
    }
}
