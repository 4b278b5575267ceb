/*
 * Registers the configurable scanner's view managers with React Native through BaseReactPackage.
 * It supplies no native module of its own. Both hooks build a new ConfigableScannerManger instance
 * on every call, one for each ViewManager type.
 */
package com.obdetro.react.modules.qrcode;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.rn30.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactInitMarker;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class ConfigurableScannerPackage extends BaseReactPackage {

    @Override
    public List<ViewManager> getPreloadViewManagers(@NonNull ReactApplicationContext reactContext) {
        // Preload uses the com.obdetro.rn30 manager. The extra list uses this package's
        // ConfigableScannerManger, because the two ViewManager types differ.
        return toLegacyViewManagerList(new ViewManager[]{new com.obdetro.rn30.modules.qrcode.ConfigableScannerManger()});
    }

    @Override
    public List<com.facebook.react.uimanager.ViewManager> getExtraViewManagers(ReactApplicationContext reactApplicationContext) {
        // A fresh manager is created on every call rather than reused.
        return toViewManagerList(new com.facebook.react.uimanager.ViewManager[]{new ConfigableScannerManger()});
    }

}
