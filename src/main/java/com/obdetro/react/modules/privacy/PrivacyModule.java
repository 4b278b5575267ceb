/*
 * Lets JavaScript read and record the user's privacy-agreement state through PrivacyManager, under
 * the module name PrivacyModule.
 */
package com.obdetro.react.modules.privacy;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.PrivacyManager;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * 隐私协议模块
 */
public class PrivacyModule extends ReactContextBaseJavaModule {

    private static final String TAG = "PrivacyModule";

    public static final String NAME = "PrivacyModule";

    public PrivacyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void hasAgreed(Promise promise) {
        // Resolves with PrivacyManager.isPrivacyEnabled() as the agreed flag.
        promise.resolve(PrivacyManager.isPrivacyEnabled());
    }

    @ReactMethod
    public void agree(Promise promise) {
        // Stores the agreement using the application context, logs the call, then resolves the
        // fixed string "success"; nothing here rejects the promise.
        PrivacyManager.getInstance().saveAgreement(ApplicationUtil.getContext());
        LogManager.logKeyValue(TAG, "invoke agree");
        promise.resolve("success");
    }
}
