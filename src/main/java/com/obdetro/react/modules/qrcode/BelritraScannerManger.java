/*
 * Exposes BelritraScannerView to React Native under the name RNBarcodeScannerView, the same name
 * ConfigableScannerManger returns. Construction registers the app key with BelritraLicense, and
 * props are forwarded to the view. The start and stop commands are dispatched by numeric id to the
 * view's scanning methods.
 */
package com.obdetro.react.modules.qrcode;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.belritra.barcodepicker.BelritraLicense;
import com.evsafen.sdk.utils.LogManager;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Property {@link ReactProp} manager for scanner.
 */
public class BelritraScannerManger extends ViewGroupManager<BelritraScannerView> {

  private static final String REACT_CLASS = "RNBarcodeScannerView";
  /**
   * The key is a literal string; each construction of this manager passes it to BelritraLicense.
   */
  public static final String SSCANDITSDK_APPKEY = "YOUR_BELRITRA_APP_KEY";
  /**
   * Command ids sent from JavaScript; getCommandsMap maps the names start and stop to them, and
   * receiveCommand switches on the same values.
   */
  private static final int COMMAND_START_SCANNING = 1;
  private static final int COMMAND_STOP_SCANNING = 2;
  public static final String DEFAULT_CAMERA_TYPE = "back";
  public static final String DEFAULT_TORCH_MODE_OFF = "off";
  public static final String DEFAULT_TORCH_MODE_ON = "on";

  /**
   * Provide your own sdk license here
   */
  public BelritraScannerManger() {
    BelritraLicense.setAppKey(SSCANDITSDK_APPKEY);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  private void startScanning(BelritraScannerView scannerView) {
    scannerView.startScanning();
  }

  private void stopScanning(BelritraScannerView scannerView) {
    scannerView.stopScanning();
  }

  @Override
  @Nullable
  public Map<String, Integer> getCommandsMap() {
    return MapBuilder.of(
      "start",
      COMMAND_START_SCANNING,
      "stop",
      COMMAND_STOP_SCANNING
    );
  }

  @ReactProp(name = "cameraType")
  public void setCameraType(BelritraScannerView scannerView, @Nullable String cameraType) {
  }

  @ReactProp(name = "logoPosition")
  public void setLogoPosition(BelritraScannerView scannerView, ReadableMap logoPositionMap) {
    // A null map leaves the logo where it is; otherwise x and y are read as doubles and passed
    // through unchanged.
    if (logoPositionMap == null) {
      return;
    }
    double logoPositionX = logoPositionMap.getDouble("x");
    double logoPositionY = logoPositionMap.getDouble("y");
    scannerView.setLogoPosition(logoPositionX, logoPositionY);
  }

  @ReactProp(name = "scanArea")
  public void setScanArea(BelritraScannerView scannerView, ReadableMap scanAreaMap) {
    // Same pattern as logoPosition, with four keys; the rectangle is not checked here.
    if (scanAreaMap == null) {
      return;
    }
    double rectX = scanAreaMap.getDouble("x");
    double rectY = scanAreaMap.getDouble("y");
    double rectWidth = scanAreaMap.getDouble("width");
    double rectHeight = scanAreaMap.getDouble("height");
    scannerView.setScanArea(rectX, rectY, rectWidth, rectHeight);
  }

  @ReactProp(name = "torchMode")
  public void setTorchMode(BelritraScannerView scannerView, @Nullable String torchMode) {
    // Null leaves the torch mode unchanged; the string is passed on as received.
    if (torchMode != null) {
      scannerView.setTorchMode(torchMode);
    }
  }

  @ReactProp(name = "zoomScaled")
  public void setZoomScaled(BelritraScannerView scannerView, double zoomScaled) {
    scannerView.setZoomScaled(zoomScaled);
  }

  @ReactProp(name = "showScanArea")
  public void setShowScanArea(BelritraScannerView scannerView, boolean show) {
    scannerView.setShowScanArea(show);
  }

  @Override
  public void addView(BelritraScannerView parent, View child, int index) {
    // Each React child is shifted up one slot, so React children never take native index 0: React
    // index 0 becomes native index 1, and index 1 becomes 2.
    parent.addView(child, index + 1);
  }

  @Override
  public BelritraScannerView createViewInstance(ThemedReactContext reactContext) {
    BelritraScannerView view = new BelritraScannerView(reactContext);
    // Logo drawing is switched off on the overlay for every view this manager creates.
    view.getOverlayView().setProperty("drawLogo", false);
    return view;
  }

  @Override
  public void onDropViewInstance(BelritraScannerView view) {
    super.onDropViewInstance(view);
    // Only logs after the base class has dropped the view.
    LogManager.debug("track", "onDropViewInstance");
  }

  @Override
  public void receiveCommand(BelritraScannerView root, int commandId, @Nullable ReadableArray args) {
    // Ids other than 1 and 2 match no case and are ignored.
    switch (commandId) {
      case COMMAND_START_SCANNING: {
        startScanning(root);
        break;
      }

      case COMMAND_STOP_SCANNING: {
        LogManager.debug("track", "receiveCommand 停止扫描二维码");
        stopScanning(root);
        break;
      }
    }
  }
}
