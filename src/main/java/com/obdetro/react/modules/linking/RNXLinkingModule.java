package com.obdetro.react.modules.linking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.modules.scheme.SchemeRouter;

/**
 * JS Linking: urls of the app's own routes go through SchemeRouter, others open in the app that
 * handles them.
 */
public class RNXLinkingModule extends ReactContextBaseJavaModule {

    public RNXLinkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // Together with canOverrideExistingModule, this name lets this class take the place of any
        // other native module registered as "IntentAndroid".
        return "IntentAndroid";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @ReactMethod
    public void openURL(String url, Promise promise) {
        if (url == null || url.isEmpty()) {
            promise.reject("E_INVALID_URL", "Invalid URL: " + url);
            return;
        }
        // SchemeRouter gets the url first; when it handles the url, no intent is sent and the
        // promise resolves true.
        if (SchemeRouter.getInstance().handleScheme(url, null)) {
            promise.resolve(true);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // or Android throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(intent);
            }
            promise.resolve(true);
        } catch (Exception e) {
            // This also catches ActivityNotFoundException, thrown when no installed app handles
            // the url.
            promise.reject("E_OPEN_URL", "Could not open URL '" + url + "': " + e.getMessage());
        }
    }

    @ReactMethod
    public void canOpenURL(String url, Promise promise) {
        if (url == null || url.isEmpty()) {
            promise.reject("E_INVALID_URL", "Invalid URL: " + url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only the package manager is asked here; SchemeRouter is not consulted.
        promise.resolve(intent.resolveActivity(getReactApplicationContext().getPackageManager()) != null);
    }

    /** The url the current activity was started with, or null. */
    @ReactMethod
    public void getInitialURL(Promise promise) {
        Activity activity = getCurrentActivity();
        // Resolves null when there is no current activity or it was started without data.
        Uri data = activity == null ? null : activity.getIntent().getData();
        promise.resolve(data == null ? null : data.toString());
    }
}
