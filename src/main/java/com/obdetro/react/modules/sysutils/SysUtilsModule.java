/*
 * Exposes device, display, audio and app-control functions to JavaScript as the native module
 * "RNXSysUtils". Constants such as version, device ids and safe-area insets are gathered in
 * getConstants, while methods answer through Promise or Callback objects, several after moving to
 * the UI thread or a new worker thread. initialize() registers application-wide receivers for
 * headset and music-volume changes that push "systemRouteUpdate" and "systemVolumeUpdate" events,
 * and onCatalystInstanceDestroy() unregisters them. Landscape orientations hide the system bars,
 * and a lifecycle listener reapplies that state on each resume until a portrait request shows the
 * bars again.
 */
package com.obdetro.react.modules.sysutils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.common.MapBuilder;
import app.bridge.ArgumentsExt;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.utils.BitmapUtils;
import com.obdetro.react.utils.DisplayUtil;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.utils.RomUtil;
import com.obdetro.react.utils.rom.MobileEnum;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.DeviceUtils;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.InstallUtil;
import com.evsafen.sdk.errors.support.WifiUtils;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SysUtilsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SysUtilsModule";
    /**
     * Same object as getReactApplicationContext(), kept as a ReactContext for the helpers that
     * take one.
     */
    private final ReactContext mContext;
    /**
     * Filled once by the constructor; these stay null and 0 when the package lookup fails.
     */
    private String mVersionName;
    private int mVersionCode;
    /**
     * Built on the first full-screen request and reused afterwards; showStatusBarNavbarActionBar
     * removes it from the context.
     */
    private LifecycleEventListener restorer;
    /**
     * Both receivers are non-null only between initialize() and onCatalystInstanceDestroy().
     */
    private BroadcastReceiver headSetReceiver;
    private BroadcastReceiver volumeChangedReceiver;


    public SysUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        initVersionName(reactContext);
    }

    private void initVersionName(ReactApplicationContext reactContext) {
        try {
            // Flags 0 asks for only the basic package fields, which covers versionCode and
            // versionName.
            PackageInfo pkInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            if (pkInfo != null) {
                mVersionCode = pkInfo.versionCode;
                mVersionName = pkInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Settings mode 0 is manual brightness, so the raw system value in 0–255 is resolved; in
     * automatic mode -1 is resolved instead. getScreenBrightness and setScreenBrightness both fall
     * back to this when the window has no override of its own.
     */
    private void getSystemBrightness(Promise promise) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        ContentResolver contentResolver = reactContext.getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == 0) {
                int value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                promise.resolve(value);
            } else {
                // Automatic Brightness on.
                promise.resolve(-1);
            }
        } catch (Settings.SettingNotFoundException e) {
            LogManager.logError(TAG, "getScreenBrightness error", e);
            // A missing setting rejects the promise with the exception itself.
            promise.reject(e);
        }
    }

    /**
     * Runs on the main thread through setOrientation's posted runnable; with no current activity
     * nothing changes and no restorer is registered.
     */
    private void hideStatusBarNavBarActionBar() {
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    // Set the content to appear under the system bars so that the
                                    // content doesn't resize when the system bars hide and show.
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    // Hide the nav bar and status bar
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    // Bars revealed by a swipe hide again automatically.
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
            ActionBar actionBar = currentActivity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // The same flag set goes to the restorer, so each resume reapplies the full-screen
            // state.
            registerSystemUIRestorer(View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    // Hide the nav bar and status bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Both actions end in a "systemRouteUpdate" event whose route is 1 for speaker output and 2
     * for a wired headset.
     */
    private void registerHeadSetStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        /*监听有线耳机和蓝牙耳机*/
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        /*监听有线耳机*/
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        headSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*监听有线耳机和蓝牙耳机*/
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // 代表输出改为外放
                    com.facebook.react.bridge.WritableMap args = Arguments.createMap();
                    args.putInt("route", 1);
                    ReactEventSender.sendEvent(getReactApplicationContext(),
                            getReactApplicationContext().getProjectId(),
                            "systemRouteUpdate", args);
                } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // state 0 means unplugged and 1 means plugged; any other value, including the
                    // -1 default, still sends the event but with an empty map.
                    int state = intent.getIntExtra("state", -1);
                    com.facebook.react.bridge.WritableMap args = Arguments.createMap();

                    // 有线耳机
                    if (state == 0) {
                        // 代表输出改为外放
                        args.putInt("route", 1);
                    } else if (state == 1) {
                        // 代表输出改为耳机
                        args.putInt("route", 2);
                    }
                    ReactEventSender.sendEvent(getReactApplicationContext(),
                            getReactApplicationContext().getProjectId(),
                            "systemRouteUpdate", args);
                }
            }
        };

        // The receiver is registered on the Application and is unregistered in
        // onCatalystInstanceDestroy().
        ApplicationUtil.getApplication().registerReceiver(headSetReceiver, intentFilter);
    }

    /**
     * The visibility argument is captured only when the listener is first built; later calls reuse
     * that listener with its original flags and only add it to the context again.
     */
    private void registerSystemUIRestorer(final int visibility) {
        if (restorer == null) {
            restorer = new LifecycleEventListener() {
                @Override
                public void onHostResume() {
                    // getCurrentActivity() is read at resume time, so the flags land on whichever
                    // activity is in front then.
                    getCurrentActivity().getWindow().getDecorView()
                            .setSystemUiVisibility(visibility);
                }

                @Override
                public void onHostDestroy() {

                }

                @Override
                public void onHostPause() {

                }
            };

        }
        getReactApplicationContext().addLifecycleEventListener(restorer);
    }

    private void registerVolumeChangedReceiver() {
        // The action and both extras are named by string rather than by AudioManager constants.
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        volumeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                // Missing extras give -1, so an event without a stream type fails the music-stream
                // check below.
                int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                //STREAM_MUSIC
                if (streamType == AudioManager.STREAM_MUSIC) {
                    // 是音乐模块音量发生变化
                    // AudioManager 声音的最大值和最小值和音量大小控制
                    AudioManager audioManager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
                    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Scales to a fraction of the music stream maximum; for example, volume 7 with
                    // a maximum of 15 gives about 0.467.
                    float v = volume * 1f / streamMaxVolume;

                    com.facebook.react.bridge.WritableMap args = Arguments.createMap();
                    args.putDouble("volume", v);
                    ReactEventSender.sendEvent(getReactApplicationContext(),
                            getReactApplicationContext().getProjectId(),
                            "systemVolumeUpdate", args);
                }

            }
        };
        ApplicationUtil.getApplication().registerReceiver(volumeChangedReceiver, filter);
    }

    /**
     * Runs on the main thread; it restores the saved flags only for an RNXActivity, but it always
     * shows the action bar and detaches the restorer so the next resume does not hide the bars
     * again.
     */
    private void showStatusBarNavbarActionBar() {
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity != null) {
            // restore the activity's saved system ui visibility
            final View rootView = currentActivity.getWindow().getDecorView();
            if (currentActivity instanceof RNXActivity) {
                rootView.setSystemUiVisibility(((RNXActivity) currentActivity).getSavedUiVisibility());
            }

            ActionBar actionBar = currentActivity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            getReactApplicationContext().removeLifecycleEventListener(restorer);
        }
    }

    @ReactMethod
    public void deleteFile(String file, Promise promise) {
        // The argument is a URI string, which is turned into a file path before the checks.
        String path = BitmapUtils.getPathFromUri(mContext, Uri.parse(file));
        File file1 = new File(path);
        // A missing file counts as deleted and resolves true; an existing directory or a failed
        // delete rejects.
        boolean result = false;
        if (file1.exists()) {
            if (file1.isFile()) {
                result = file1.delete();
            }
        } else {
            result = true;
        }
        if (result) {
            promise.resolve(true);
        } else {
            promise.reject("删除文件失败");
        }
    }

    @ReactMethod
    public void getAllProp(final Promise promise) {
        // The properties are read on a new thread, and the promise is resolved from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                promise.resolve(ArgumentsExt.mapToWritableMap(RomUtil.readAllProps()));
            }
        }).start();
    }

    @ReactMethod
    public void getBSSID(final Callback callback) {
        callback.invoke(WifiUtils.getBssid(ApplicationUtil.getContext()));
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("pid", GlobalEnv.getPid());
        constants.put("vid", GlobalEnv.getVid());
        constants.put("versionName", mVersionName);
        constants.put("versionCode", mVersionCode);
        constants.put("deviceId", DeviceUtils.getDeviceUuid());
        constants.put("deviceType", Build.MODEL);
        constants.put("brand", Build.BRAND);
        constants.put("SCHEME", RNXGlobalConfig.scheme);
        constants.put("EXTRA", GlobalEnv.getEnvironments());
        String udid = GlobalEnv.getEnvironment("UDID", null);
        // UDID is added only when the environment holds a non-empty value.
        if (!TextUtils.isEmpty(udid)) {
            constants.put("UDID", udid);
        }
        constants.put("projectId", getReactApplicationContext().getProjectId());

        // The status bar height comes from the framework dimen "status_bar_height"; when that id
        // is not found, the height is 0.
        int statusBarId = getReactApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = statusBarId > 0 ? getReactApplicationContext().getResources().getDimensionPixelSize(statusBarId) : 0;
        // On RN63 every inset is reported as 0; otherwise the top inset is the status bar height
        // converted to dp.
        if (RNVersion.isRN63(mContext)) {
            //此处适配RN63，直接上报 0
            constants.put("windowSafeEdgeInsets", MapBuilder.of(
                    "left", 0,
                    "top", 0,
                    "right", 0,
                    "bottom", 0
            ));
        } else {
            constants.put("windowSafeEdgeInsets", MapBuilder.of(
                    "left", 0,
                    "top", DisplayUtil.pxToDp(statusBarHeight, getReactApplicationContext()),
                    "right", 0,
                    "bottom", 0
            ));
        }
        MobileEnum mobileEnum = RomUtil.detectCurrentRom();
        // ui_version is null when no ROM is detected.
        constants.put("ui_version", mobileEnum != null ? RomUtil.getRomVersion(mobileEnum.getName()) : null);
        constants.put("xEnvVersion", 2);

        return constants;
    }


    @ReactMethod
    public void getDeviceId(Callback callback) {
        callback.invoke(DeviceUtils.getDeviceUuid());
    }

    @ReactMethod
    public void getDeviceModel(Promise promise) {
        promise.resolve(Build.MODEL);
    }

    @ReactMethod
    public void getDeviceSN(Promise promise) {
        promise.resolve(Build.SERIAL);
    }

    @ReactMethod
    public void getGId(final Callback callback) {
        // The callback fires when the GID helper reports a value, which may be after this method
        // has returned.
        GidHelper.getInstance(getReactApplicationContext()).addCallback(new GidHelper.GidCallback() {
            @Override
            public void onGidReady(String GId) {
                callback.invoke(GId);
            }
        });
    }

    @ReactMethod
    public void getMacAddress(Promise promise) {
        promise.resolve(DeviceUtils.getEthernetMac());
    }

    /**
     * Resolves the requested orientation constant, not the physical one, so an activity left
     * unspecified yields -1.
     */
    @ReactMethod
    public void getOrientation(final Promise promise) {
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity != null) {
            promise.resolve(currentActivity.getRequestedOrientation());
        } else {
            LogManager.logDebug(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
        }
    }

    @ReactMethod
    public void getProp(final String key, final String defaultValue, final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // key and defaultValue go to RomUtil.buildPropMap, and the resulting map is
                // resolved from the worker thread.
                promise.resolve(ArgumentsExt.mapToWritableMap(RomUtil.buildPropMap(key, defaultValue)));
            }
        }).start();
    }

    @ReactMethod
    public void getScreenBrightness(final Promise promise) {
        // Window attributes are read on the UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                // window brightness is in [0.0, 1.0]; resolve it scaled to 0 - 255
                float brightnessPercent = activity.getWindow().getAttributes().screenBrightness;
                // -1 is BRIGHTNESS_OVERRIDE_NONE, meaning the window follows the system setting,
                // so the system value is reported instead.
                if (brightnessPercent == -1) {
                    getSystemBrightness(promise);
                } else {
                    // The cast truncates; for example, 0.5 × 255 = 127.5 becomes 127.
                    int brightness = (int) (brightnessPercent * 255);
                    promise.resolve(brightness);
                }
            }
        });
    }

    @ReactMethod
    public void getServerTime(final Callback callback) {
        // Converted to double because the bridge carries numbers as doubles.
        callback.invoke((double) ServerTimeHolder.estimateServerTime());
    }

    @ReactMethod
    public void getVolume(Promise promise) {
        AudioManager audioManager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int milliVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Fraction of the maximum: for example, 5 of 15 gives about 0.333, with milliVolume
        // holding the maximum.
        float v = 1f * curVolume / milliVolume;
        promise.resolve(v);
    }

    @Override
    public void initialize() {
        // Pairs with onCatalystInstanceDestroy, which unregisters both receivers.
        registerHeadSetStateReceiver();
        registerVolumeChangedReceiver();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // The fields are nulled after unregistering, so a second destroy call does not unregister
        // twice.
        if (headSetReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(headSetReceiver);
            headSetReceiver = null;
        }
        if (volumeChangedReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(volumeChangedReceiver);
            volumeChangedReceiver = null;
        }
    }

    @ReactMethod
    public void installAPP(String filename, String filePath, Promise promise) {
        if (TextUtils.isEmpty(filename)) {
            promise.reject("fileName cannot be null!!!");
            return;
        }
        // filePath picks a directory under the cache path, and filename names the file inside it.
        String path = FileUtil.getCacheDirPath(getReactApplicationContext(), filePath);
        final File file = new File(path, filename);
        if (!file.exists()) {
            promise.reject("the file is not exists");
            return;
        }
        // The install starts whenever an activity is available, but the promise resolves "succ" at
        // once rather than when the install finishes.
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                InstallUtil.installApk(activity, file);
            }
        });
        promise.resolve("succ");
    }

    @ReactMethod
    public void isIdleTimerDisabled(Promise promise) {
        // Reports the held flag of the shared wake lock.
        promise.resolve(ScreenWakeLock.getInstance().isHeld());
    }

    @ReactMethod
    public void killProcess() {
        AppUtil.quitApp(ApplicationUtil.getContext());
    }

    @Deprecated
    @ReactMethod
    public void playSoundEffect(String type) {
        // type is ignored, so every call plays the same beep, which is skipped during a phone
        // call.
        BeepPlayer.getInstance(mContext)
                .play();
    }

    @ReactMethod
    public void recoverScreenBrightness(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE drops the window override so the system brightness
                // applies again.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(lp);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void restartApp() {
        AppUtil.restartApp(getReactApplicationContext());
    }

    @ReactMethod
    public void setIdleTimerDisabled(boolean disabled, Promise promise) {
        // true keeps the screen on through the shared wake lock; false releases it.
        if (disabled) {
            ScreenWakeLock.getInstance().acquire(mContext);
        } else {
            ScreenWakeLock.getInstance().release();
        }
        promise.resolve("succ");
    }

    @ReactMethod
    public void setOrientation(final int orientation, final Promise promise) {
        final Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity == null) {
            LogManager.logDebug(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
            return;
        }

        // This value is rejected before the supported-value checks run.
        if (orientation == -10000) {
            promise.reject("2", String.format("dont support orientation:%s", orientation));
            return;
        }

        // Portrait (1), reverse portrait (9) and unspecified (-1) show the bars, while landscape
        // (0) and reverse landscape (8) hide them; any other value is rejected without changing
        // the orientation.
        if (orientation == 1 || orientation == 9 || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // The bar change is posted to the main thread, and the promise resolves there once it
            // is done.
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showStatusBarNavbarActionBar();
                    promise.resolve(orientation);
                }
            });
        } else if (orientation == 0 || orientation == 8) {
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideStatusBarNavBarActionBar();
                    promise.resolve(orientation);
                }
            });
        } else {
            LogManager.logDebug(TAG, String.format("dont support orientation:%s", orientation));
            promise.reject("2", String.format("dont support orientation:%s", orientation));
            return;
        }
        // Issued from the calling thread without waiting for the posted bar change.
        currentActivity.setRequestedOrientation(orientation);
    }

    /**
     * Applies brightness/255 as the window override and resolves the previous value, not the new
     * one: 128 sets about 0.502, and a previous override of 0.8 resolves 204.
     */
    @ReactMethod
    public void setScreenBrightness(final int brightness, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                float lowBrightness = lp.screenBrightness;
                lp.screenBrightness = (float) brightness / 255f;
                activity.getWindow().setAttributes(lp);
                // if last screen brightness is -1
                if (lowBrightness == -1) {
                    getSystemBrightness(promise);
                } else {
                    int result = (int) (255 * lowBrightness);
                    promise.resolve(result);
                }
            }
        });
    }

    @ReactMethod
    public void setVolume(double volume) {
        AudioManager audioManager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The cast truncates toward zero; for example, 0.5 of a maximum of 15 gives 7.
        int result = (int) (max * volume);
        // Flags 0 sets the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, result, 0);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNXSysUtils";
    }
}
