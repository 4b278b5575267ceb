/*
 * Registers the barcode native module and the barcode-generating view manager with React Native
 * through BaseReactPackage. Each hook builds new instances on every call: a BarcodeModule bound to
 * the given context, plus one BarcodeGenManager for each of the two ViewManager types.
 */
package com.obdetro.react.modules.qrcode;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.rn30.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactInitMarker;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class BarcodePackage extends BaseReactPackage {

    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        // The module receives the React context passed to this hook.
        return toNativeModuleList(new BarcodeModule(reactContext));
    }

    @Override
    public List<ViewManager> getPreloadViewManagers(@NonNull ReactApplicationContext reactContext) {
      // The preload list takes the com.obdetro.rn30 manager. The extra list below takes this package's
      // BarcodeGenManager, because the two ViewManager types differ.
      return toLegacyViewManagerList(new ViewManager[]{new com.obdetro.rn30.modules.qrcode.BarcodeGenManager()});
    }

    @Override
    public List<com.facebook.react.uimanager.ViewManager> getExtraViewManagers(ReactApplicationContext reactApplicationContext) {
        return toViewManagerList(new com.facebook.react.uimanager.ViewManager[]{new BarcodeGenManager()});
    }
}
