/*
 * Connects a ReactInstanceManager to version-specific React Native setup, choosing behaviour from
 * RNVersion.getVersion on the manager's project id. For projects not reported as RN63, it mounts
 * and unmounts root views itself through the rn30 UIManagerModule and the AppRegistry JS module.
 * For RN63 projects, those two methods return false and do nothing. It also picks the core modules
 * package class and the dev support manager class, and decides whether a bridge config applies.
 */
package com.obdetro.react;

import android.os.Bundle;

import com.facebook.react.CoreModulesPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.rn30.react.uimanager.UIManagerModule;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSupportManagerImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import lib.core.keep.annotations.KeepClass;
import lib.core.react.LegacyCoreModulesPackage;
import lib.core.react.ReactRootViewImpl;

@KeepClass
public class RNReflectionHelper {

    /**
     * Returns true only after asking JS to run the root view's module. Needs a current React
     * context, and reactRootView must be a ReactRootViewImpl or the cast throws.
     */
    public static boolean attachRootViewToInstance(ReactInstanceManager reactInstanceManager, ReactRoot reactRootView) {
        if (RNVersion.getVersion(reactInstanceManager.getProjectId())
            == RNVersion.Version.RN63) {
            return false;
        }
        ReactRootViewImpl rnx = (ReactRootViewImpl) reactRootView;
        CatalystInstance catalystInstance = reactInstanceManager.getCurrentReactContext().getCatalystInstance();
        UIManagerModule module = catalystInstance.getNativeModule(UIManagerModule.class);
        // The tag returned by registering the view with the UIManager becomes the rootTag that JS
        // mounts into.
        int tag = module.addMeasuredRootView(rnx);
        Bundle launchOptions = rnx.getLaunchOptions();
        WritableMap initialProps = null;
        // Launch options become initialProps; with no bundle, JS still gets an empty map rather
        // than null.
        if (launchOptions != null) {
            initialProps = Arguments.fromBundle(launchOptions);
        } else {
            initialProps = Arguments.createMap();
        }
        String jsModuleName = rnx.getJSModuleName();
        // appParams carries the two keys runApplication reads: rootTag and initialProps.
        WritableNativeMap appParams = new WritableNativeMap();
        appParams.putDouble("rootTag", tag);
        appParams.putMap("initialProps", initialProps);
        UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveNativeKeyValue("NavigatorBug", "mount application " + rnx.getId());
        catalystInstance.getJSModule(com.facebook.react.modules.appregistry.AppRegistry.class).runApplication(jsModuleName, appParams);
        return true;
    }

    /**
     * Uses the view's id as the root tag and the caller-supplied catalystInstance, not the
     * manager's current context.
     */
    public static boolean detachViewFromInstance(ReactInstanceManager reactInstanceManager, ReactRoot reactRootView, CatalystInstance catalystInstance) {
        if (RNVersion.getVersion(reactInstanceManager.getProjectId())
            == RNVersion.Version.RN63) {
            return false;
        }
        ReactRootViewImpl rnx = (ReactRootViewImpl) reactRootView;
        UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveNativeKeyValue("NavigatorBug", "unmount application " + rnx.getId());
        catalystInstance.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(rnx.getId());
        return true;
    }

    /**
     * RN30 maps to LegacyCoreModulesPackage and RN63 to CoreModulesPackage; any other version
     * falls back to the legacy package.
     */
    public static Class<? extends ReactPackage> getCoreModulesPackage(ReactInstanceManager reactInstanceManager) {
        switch (RNVersion.getVersion(reactInstanceManager.getProjectId())) {
            case RN30:
                return LegacyCoreModulesPackage.class;
            case RN63:
                return CoreModulesPackage.class;
        }
        return LegacyCoreModulesPackage.class;
    }

    /**
     * Returns the same class for every manager; the argument is not read.
     */
    public static Class<? extends DevSupportManager> getDevSupportManager(ReactInstanceManager reactInstanceManager) {
        return RNXDevSupportManagerImpl.class;
    }

    public static boolean initializeBridgeConfig(ReactInstanceManager reactInstanceManager) {
        boolean isRn30 = RNVersion.getVersion(reactInstanceManager.getProjectId()) == RNVersion.Version.RN30;
        // In production the dev settings are never consulted, so the answer is just whether the
        // project is RN30.
        if (GlobalEnv.isProduct()) {
            return isRn30;
        }
        RNXDeveloperSettings reactDevSettings = (RNXDeveloperSettings) reactInstanceManager.getDevSupportManager().getDevSettings();
        // A null settings object counts as remote debugging off, so the short-circuit below never
        // dereferences it. Example: RN30 with remote debugging on and env DEV gives false, while
        // the same with another env gives true.
        boolean remoteJsEnable = reactDevSettings != null && reactDevSettings.isRemoteJSDebugEnabled();
        // Only RN30 bridges use this config, and not while remote-debugging against the dev environment
        return isRn30 && (!remoteJsEnable || reactDevSettings.getEnv() != InitEnvironment.DEV);
    }

}
