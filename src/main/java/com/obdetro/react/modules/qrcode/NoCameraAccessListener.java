/*
 * A callback with no arguments, fired by NoCameraAccessIndicator whenever its setText runs.
 */
package com.obdetro.react.modules.qrcode;

public interface NoCameraAccessListener {

  void onNoCameraAccess();

}
