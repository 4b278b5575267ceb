/*
 * Turns the error indicator's setText into a callback. The text is discarded, the superclass
 * method is not called, and on every call the registered NoCameraAccessListener is notified if one
 * is set.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;

import com.belritra.barcodepicker.internal.gui.ErrorIndicator;

/**
 * 用来检测是否获取到camera权限
 */
public class NoCameraAccessIndicator extends ErrorIndicator {

  private NoCameraAccessListener noCameraAccessListener;

  public NoCameraAccessIndicator(Context context) {
    super(context);
  }

  /**
   * Only one listener is held. A later call replaces it, and passing null stops notifications.
   */
  public void setOnNoCameraAccessListener(NoCameraAccessListener listener) {
      noCameraAccessListener = listener;
  }

  @Override
  public void setText(String text) {
    //没有权限的时候会触发setText
    if(noCameraAccessListener != null) {
      noCameraAccessListener.onNoCameraAccess();
    }
  }
}
