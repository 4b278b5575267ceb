/*
 * Exposes Android permission checks and requests, plus shortcuts to the app details and Wi-Fi
 * settings screens, to JavaScript through promises. Checks read the permission state for this
 * process, and for the camera on one manufacturer's API 22 and 23 builds they also open the camera
 * to confirm access. Requests that need a runtime prompt run on the main thread: a callback is
 * stored under a rolling request code, the activity shows the dialog, and
 * onRequestPermissionsResult resolves the stored promise and removes its entry.
 */
package com.obdetro.react.modules.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashSet;

public class PermissionsModule extends ReactContextBaseJavaModule implements
        PermissionListener {
    private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";
    /**
     * Next request code; it wraps through 0 to 999, so codes are reused after a thousand requests.
     */
    private int mRequestCode = 0;

    /**
     * Pending request callbacks keyed by request code, filled in requestPermission and drained in
     * onRequestPermissionsResult.
     */
    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    public PermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The JS module name depends on RNVersion.isRN30, so JS code must look the module up under
        // the matching name.
        if (RNVersion.isRN30(getReactApplicationContext())) {
            return "PermissionsAndroid";
        }
        return "RNXPermissionsAndroid";
    }

    @ReactMethod
    public void gotoAppDetailsPage(final Promise promise) {
        // Posted to the main handler so that the activity lookup and startActivity run on the UI
        // thread.
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = getCurrentActivity();
                if (null == currentActivity) {
                    promise.reject(ERROR_INVALID_ACTIVITY,
                            "not attached activity");
                    return;
                }

                Intent intent = new Intent();
                // From API 23 the intent opens this app's own details page through a
                // "package:<name>" URI; older releases get the general settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                    intent.addCategory("android.intent.category.DEFAULT");

                    intent.setData(Uri.parse("package"
                            + ":" + currentActivity.getPackageName()));
                } else {
                    intent.setAction(Settings.ACTION_SETTINGS);
                }

                // The settings screen starts in a new task, is not kept in history and stays out
                // of recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                currentActivity.startActivity(intent);

                // Resolves once the screen is launched, not when the user returns.
                promise.resolve(true);
            }
        });

    }

    @ReactMethod
    public void gotoWifiSettingPage(final Promise promise) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = getCurrentActivity();
                    if (null == currentActivity) {
                        promise.reject(ERROR_INVALID_ACTIVITY,
                                "not attached activity");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    currentActivity.startActivity(intent);
                    promise.resolve(true);
                } catch (SecurityException e) {
                    promise.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        LogManager.logError("test", "checkPermission: " + permission);
        boolean checkResult = checkPermission(permission);
        // A denied state resolves false at once; only a granted state goes on to the camera probe.
        if (!checkResult) {
            promise.resolve(checkResult);
            return;
        }

        // For the matched device case the granted flag is not trusted, and the result of actually
        // opening the camera decides; that outcome is logged as granted or denied.
        if (meizuCamera6_0(permission)) {
            checkResult = checkCameraPermission();
            logPermissionCheck(permission, checkResult ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED);
            promise.resolve(checkResult);
            return;
        }

        onPermissionCheckFinish(permission, true);
        promise.resolve(true);
    }

    /**
     * Static, so across all instances each permission's result is logged only on its first check
     * in the process; later changes are not logged.
     */
    private static final HashSet<String> mCheckedPermissions = new HashSet<>();

    private void logPermissionCheck(String permission, int result) {
        if (mCheckedPermissions.contains(permission)) {
            return;
        }

        mCheckedPermissions.add(permission);
        LogManager.logKeyValue("PermissionsModule", String.format("check permission:%s,result is:%s", permission, result));
    }

    private boolean checkPermission(String permission) {
        Context context = getReactApplicationContext().getBaseContext();
        // API 23 and later use checkSelfPermission; earlier releases check against this process's
        // pid and uid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perint = context.checkSelfPermission(permission);
            logPermissionCheck(permission, perint);
            return perint == PackageManager.PERMISSION_GRANTED;
        } else {
            int result = context.checkPermission(permission,
                    android.os.Process.myPid(), android.os.Process.myUid());
            logPermissionCheck(permission, result);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    private boolean meizuCamera6_0(String permission) {

        // True only for CAMERA on API 22 or 23 when Build.MANUFACTURER matches the compared
        // string, ignoring case; in that case onPermissionCheckFinish is also called here as a
        // side effect.
        if (!Manifest.permission.CAMERA.equals(permission)) {
            return false;
        }
        int verCode = Build.VERSION.SDK_INT;
        if (verCode != Build.VERSION_CODES.M
                && verCode != Build.VERSION_CODES.LOLLIPOP_MR1)
            return false;
        if ("Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            onPermissionCheckFinish(permission, true);
            return true;
        }
        return false;
    }

    private boolean checkCameraPermission() {
        Camera camera = null;
        try {
            // Camera.open returns null when there is no back-facing camera, which counts as no
            // access.
            camera = Camera.open();
            if (camera == null)
                return false;
            // Reading the parameters and writing them back exercises the camera; any exception
            // means no access.
            camera.setParameters(camera.getParameters());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Released in every path so the probe never keeps hold of the camera.
            if (camera != null) {
                camera.release();
            }
        }
    }

    @ReactMethod
    public void shouldShowRequestPermissionRationale(String permission, Promise promise) {
        // Before API 23 there are no runtime prompts, so no rationale is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.resolve(false);
            return;
        }
        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();

            promise.resolve(activity.shouldShowRequestPermissionRationale(permission));
        } catch (IllegalStateException e) {
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    @ReactMethod
    public void requestPermission(final String permission, final Promise promise) {
        LogManager.logError("test", "requestPermission: " + permission);
        if (checkPermission(permission)) {
            if (meizuCamera6_0(permission)) {
                promise.resolve(checkCameraPermission());
                return;
            }
            onPermissionCheckFinish(permission, true);
            promise.resolve(true);
            return;
        }

        // Below API 23 a permission that is not granted cannot be requested at runtime, so the
        // promise resolves false without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionCheckFinish(permission, false);
            promise.resolve(false);
            return;
        }

        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    PermissionAwareActivity activity = getPermissionAwareActivity();
                    // Stored before the request so that the result callback finds it under the
                    // same code.
                    mCallbacks.put(mRequestCode, new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // grantResults[0] arrives boxed as an Integer and is compared to
                            // PERMISSION_GRANTED; a null first argument, from an empty result,
                            // resolves false.
                            promise.resolve(args[0] != null && args[0].equals(PackageManager.PERMISSION_GRANTED));
                        }
                    });
                    activity.requestPermissions(new String[]{permission}, mRequestCode, PermissionsModule.this);
                    // Example: after code 999 the counter becomes 1000 % 1000 = 0.
                    mRequestCode++;
                    mRequestCode = mRequestCode % 1000;
                } catch (IllegalStateException e) {
                    promise.reject(ERROR_INVALID_ACTIVITY, e);
                }
            }
        });

    }

    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an " +
                    "Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't" +
                    " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogManager.logError("test", "onRequestPermissionsResult: ");
        // Only the first permission and result are considered, matching the single-permission
        // requests made here.
        if (grantResults.length > 0) {
            onPermissionCheckFinish(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }

        if (mCallbacks.get(requestCode) != null) {
            mCallbacks.get(requestCode).invoke(grantResults.length > 0 ? grantResults[0] : null);
            mCallbacks.remove(requestCode);
        }
        // Returns true once no requests are pending, which tells the activity this listener can be
        // dropped.
        return mCallbacks.size() == 0;

    }

    /**
     * Called wherever a check or request outcome is known; here it only writes the permission name
     * to the log.
     */
    private void onPermissionCheckFinish(String permission, boolean isGrant) {
        LogManager.logError("test", "onPermissionCheckFinish: " + permission);
    }
}
