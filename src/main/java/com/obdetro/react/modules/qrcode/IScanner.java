/*
 * Contract for a camera scanner: start, pause and stop scanning, focus at a point, and set the
 * camera, torch, zoom, scan area, logo position and frame saving.
 */
package com.obdetro.react.modules.qrcode;

public interface IScanner {

  void startScanning();

  void focusAt(double x, double y);

  /**
   * The arguments are ordered width, height, then x, y.
   */
  void setScanArea(double width, double height, double x, double y);

  void stopScanning();

  void pauseScanning();

  void setCameraType(String cameraType);

  void setSaveSuccessFrame(String saveSuccessFrame);

  void setShowScanArea(boolean showScanArea);

  void setTorchMode(String torchMode);

  void setZoomScaled(double zoomScaled);

  void setLogoPosition(double x, double y);

  /**
   * Stops saving the frames of successful scans that setSaveSuccessFrame started.
   */
  void stopSaveFrame();

}
