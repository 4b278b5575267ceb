/*
 * Bridges a debug-only settings panel to JavaScript under the name "DebugTool". Outside production
 * it subscribes to value changes for the current project and forwards them as "DebugItemsChange"
 * events. It also listens for a broadcast that toggles JS logging and re-emits it as
 * "JSLogEnable". getConstants and getCurrentEnv report the build type and the build-type values
 * selected for this project, looked up by mProjectID, which only the non-production branch of the
 * constructor assigns. The other react methods replace the HyWebView injection white list or hide
 * the debug button, and onCatalystInstanceDestroy unregisters the receiver made in the
 * constructor.
 */
package com.obdetro.react.modules.debugtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.common.MapBuilder;
import com.facebook.rn30.react.modules.core.RCTNativeAppEventEmitter;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.views.hywebview.HyWebView;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DebugToolModule extends ReactContextBaseJavaModule {
    public static final String NAME = "DebugTool";
    /**
     * Stays null in production builds, because only the non-production branch of the constructor
     * assigns it.
     */
    public String mProjectID;
    /**
     * Stays null in production, which lets onCatalystInstanceDestroy skip unregistering.
     */
    private BroadcastReceiver mBroadcastReceiver;

    public DebugToolModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        if (!GlobalEnv.isProduct()) {
            mProjectID = getReactApplicationContext().getProjectId();
            DebugButtonManager.getInstance().addValueListener(mProjectID, new DebugButtonManager.ItemsListener() {
                @Override
                public void onValuesChanged(Map<String, String> itemMap) {
                    // Checks for a catalyst instance before emitting, because sendMap dereferences
                    // it without checking.
                    if (getReactApplicationContext() != null && getReactApplicationContext().getCatalystInstance() != null) {
                        sendMap(itemMap);
                    }
                }
            });

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the "enable" extra counts as false, so it turns JS
                    // logging off.
                    boolean enable = intent.getBooleanExtra("enable", false);
                    getReactApplicationContext().getCatalystInstance().getJSModule(RCTNativeAppEventEmitter.class).emit("JSLogEnable", enable);
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // The action is the fully qualified class name plus "_TOGGLE_JS_LOG_ACTION", so
            // senders must build exactly the same string.
            intentFilter.addAction(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
            reactContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Copies each entry into a bridge WritableMap because emit takes bridge types. A null map
     * sends no event, while an empty map still emits an empty object.
     */
    private void sendMap(Map<String, String> map) {
        if (map == null) {
            return;
        }
        WritableMap arr = Arguments.createMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            arr.putString(entry.getKey(), entry.getValue());
        }
        getReactApplicationContext().getCatalystInstance().getJSModule(RCTNativeAppEventEmitter.class).emit("DebugItemsChange", arr);
    }

    @ReactMethod
    public void disableWebViewInjectWhiteList(boolean disable) {
        // true passes null as the list and false restores HyWebView.getDefaultWhiteList(). A
        // custom list comes only from webViewInjectWhiteList.
        if (disable) {
            HyWebView.setWhiteList(null, getReactApplicationContext());
        } else {
            HyWebView.setWhiteList(HyWebView.getDefaultWhiteList(), getReactApplicationContext());
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Production returns early with an empty Constants string and no JsLog key, so JavaScript
        // must treat JsLog as optional.
        String prod;
        if (GlobalEnv.isProduct()) {
            prod = "Prod";
            return MapBuilder.of("Constants", "", "BuildType", prod);
        }
        if (GlobalEnv.isProduct()) {
            prod = "Prod";
        } else if (GlobalEnv.isBeta()) {
            prod = "Beta";
        } else {
            prod = "Dev";
        }

        try {
            // Two lookups: first the project's current build type name, then that name's value map
            // in the project's config model. If the project has no config model, the chained field
            // access throws and the catch below returns the reduced map.
            String key = DebugConfigManager.getInstance().getCurrentBuildTypes().get(mProjectID);
            Map constants = DebugConfigManager.getInstance().getConfigModels().get(mProjectID).mBuildTypeNameAndValues.get(key);

            boolean isV = false;
            if (!GlobalEnv.isProduct()) {
                // JsLog is true only when the main project's log filter map holds PERFORMANCE_LOG
                // mapped to true; a missing map, a missing key or false all give false. This reads
                // RNXGlobalConfig.mainProjectId, not mProjectID.
                Map<String, Boolean> logFilterMap = RNXDevSettingImpl.get(getReactApplicationContext(), RNXGlobalConfig.mainProjectId).getLogFilterMap();
                if (logFilterMap != null) {
                    Boolean v = logFilterMap.get("PERFORMANCE_LOG");
                    if (v != null && v) {
                        isV = true;
                    }
                }
            }

            return MapBuilder.of("Constants", constants, "BuildType", prod, "JsLog", isV);
        } catch (Exception e) {
            return MapBuilder.of("Constants", "", "BuildType", prod);
        }
    }

    @ReactMethod
    public void getCurrentEnv(Promise promise) {
        if (GlobalEnv.isProduct()) {
            promise.resolve("prod");
        } else {
            // Resolves the current build type name recorded for this project, which is null if
            // none is recorded.
            promise.resolve(DebugConfigManager.getInstance().getCurrentBuildTypes().get(mProjectID));
        }
    }

    @ReactMethod
    public void hideForMonkeyTest(final boolean hidden) {
        if (!GlobalEnv.isProduct()) {
            // React methods are invoked off the main thread, so the change is posted to the main
            // handler. In production the call does nothing.
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    DebugButtonManager.getInstance().setHiddenForMonkeyTest(hidden);
                }
            });
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (mBroadcastReceiver != null) {
            // Skipped in production, where no receiver was created.
            ApplicationUtil.getApplication().unregisterReceiver(mBroadcastReceiver);
        }
    }

    @ReactMethod
    public void webViewInjectWhiteList(ReadableArray readableArray) {
        if (readableArray == null) {
            return;
        }

        // Null or empty strings are dropped. An array of only blanks therefore installs an empty
        // list, which differs from the null list set by disableWebViewInjectWhiteList(true).
        List<String> list = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            String url = readableArray.getString(i);
            if (!TextUtils.isEmpty(url)) {
                list.add(url);
            }
        }
        HyWebView.setWhiteList(list, getReactApplicationContext());
    }


    @Override
    public String getName() {
        return NAME;
    }
}
