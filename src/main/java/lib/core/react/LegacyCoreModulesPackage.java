package lib.core.react;

import android.app.Activity;

import app.bridge.BaseReactPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.rn30.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Core modules of an RN30 project (chosen by RNReflectionHelper.getCoreModulesPackage): the RN30
 * UIManager with the RN30 view managers of all the instance's packages, and DeviceEventManager.
 */
public class LegacyCoreModulesPackage implements ReactPackage {
    private final ReactInstanceManager instanceManager;

    public LegacyCoreModulesPackage(ReactInstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        List<com.facebook.rn30.react.uimanager.ViewManager> viewManagers = new ArrayList<>();
        // Only BaseReactPackage packages contribute RN30 view managers, in the order getPackages
        // returns them. Other packages add none.
        for (ReactPackage reactPackage : instanceManager.getPackages()) {
            if (reactPackage instanceof BaseReactPackage) {
                viewManagers.addAll(((BaseReactPackage) reactPackage).collectViewManagers(reactContext));
            }
        }
        // "back" not handled by JS goes to the activity's default back handling
        DefaultHardwareBackBtnHandler backHandler = new DefaultHardwareBackBtnHandler() {
            @Override
            public void invokeDefaultOnBackPressed() {
                // With no current activity, a back press that JS does not handle is dropped.
                Activity activity = reactContext.getCurrentActivity();
                // An activity that is itself a back handler gets its own default handling instead
                // of onBackPressed.
                if (activity instanceof DefaultHardwareBackBtnHandler) {
                    ((DefaultHardwareBackBtnHandler) activity).invokeDefaultOnBackPressed();
                } else if (activity != null) {
                    activity.onBackPressed();
                }
            }
        };
        return Arrays.<NativeModule>asList(
                new UIManagerModule(reactContext, viewManagers, -1),
                new DeviceEventManagerModule(reactContext, backHandler));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package's view managers all go to the UIManager above, so it registers none here.
        return Collections.emptyList();
    }
}
