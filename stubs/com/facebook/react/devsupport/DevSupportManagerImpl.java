// Stand-in for React Native's DevSupportManagerImpl / DisabledDevSupportManager (0.63 fork): when enabled, reload recreates the React context and the dev menu offers "Reload"; packager URLs point at localhost:8081. No dev settings of its own.
package com.facebook.react.devsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.debug.interfaces.DeveloperSettings;

public class DevSupportManagerImpl implements DevSupportManager {

    private static final String PACKAGER_HOST = "localhost:8081";

    private final ReactInstanceManager mInstanceManager;
    private final boolean mEnabled;
    private final String mJSAppBundleName;

    public DevSupportManagerImpl(ReactInstanceManager instanceManager, boolean enabled, String jsMainModulePath) {
        mInstanceManager = instanceManager;
        mEnabled = enabled;
        String name = jsMainModulePath == null ? "index.android" : jsMainModulePath;
        mJSAppBundleName = name.endsWith(".js") ? name.substring(0, name.length() - 3) : name;
    }

    @Override
    public void showDevOptionsDialog() {
        Activity activity = mInstanceManager.getCurrentReactContext() == null ? null
                : mInstanceManager.getCurrentReactContext().getCurrentActivity();
        if (!mEnabled || activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"Reload"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleReloadJS();
                    }
                })
                .show();
    }

    @Override
    public void handleReloadJS() {
        if (!mEnabled) {
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInstanceManager.recreateReactContextInBackground();
            }
        });
    }

    @Override
    public DeveloperSettings getDevSettings() {
        // Null even when enabled; RN's enabled manager returns its dev settings.
        return null;
    }

    @Override
    public String getSourceUrl() {
        // dev and minify are fixed here; RN reads both from its dev settings.
        return mEnabled ? "http://" + PACKAGER_HOST + "/" + mJSAppBundleName + ".bundle?platform=android&dev=true&minify=false" : null;
    }

    @Override
    public String getJSBundleURLForRemoteDebugging() {
        return getSourceUrl();
    }
}
