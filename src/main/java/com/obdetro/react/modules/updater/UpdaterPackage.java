/*
 * Supplies the updater bridge modules, creating new NewUpdater, PackageUpdateModule and
 * UpdaterModule instances on every call. Each new UpdaterModule replaces its static context and
 * adds another FenlaTix observer.
 */
package com.obdetro.react.modules.updater;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.init.ReactInitMarker;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;

import app.bridge.BaseReactPackage;

import java.util.List;

@ReactInitMarker
public class UpdaterPackage extends BaseReactPackage {
    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext reactContext) {
        return toNativeModuleList(new NewUpdater(reactContext), new PackageUpdateModule(reactContext),
                new UpdaterModule(reactContext));
    }
}
