/*
 * Carries the success and failure callbacks of one picker launch and turns the next activity
 * result it receives into at most one of them. On RESULT_OK with one of RNXImagePicker's three
 * request codes, it sends the returned data string to the success callback. Any other result,
 * including a cancel or an unrelated request code, calls the fail callback with no arguments. It
 * unregisters itself from the React context before calling either, so one listener handles one
 * result.
 */
package com.obdetro.react.modules.imagepicker;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.StringUtil;

public class ImagePickerResultListener implements ActivityEventListener {

    private static final String TAG = "ImagePickerActivityEven";

    /**
     * Either callback may be null; invokeCallback and the fail path check before calling.
     */
    private Callback successCallback;
    private Callback failCallback;
    private ReactApplicationContext reactContext;

    public ImagePickerResultListener(Callback successCallback, Callback failCallback,
        ReactApplicationContext reactContext) {
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        this.reactContext = reactContext;
    }

    private void invokeCallback(Object obj) {
        if (successCallback != null) {
            successCallback.invoke(obj);
        }
    }

    public static ImagePickerResultListener create(Callback successCallback, Callback failCallback,
        ReactApplicationContext reactApplicationContext) {
        return new ImagePickerResultListener(successCallback, failCallback, reactApplicationContext);
    }

    public static void addListener(ReactApplicationContext reactContext,
        @NonNull ImagePickerResultListener listener) {
        reactContext.addActivityEventListener(listener);
    }

    public static void removeListener(ReactApplicationContext reactContext,
        ImagePickerResultListener listener) {
        reactContext.removeActivityEventListener(listener);
    }

    @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Removing itself first means no later activity result reaches this listener; React Native
        // callbacks may only be invoked once.
        reactContext.removeActivityEventListener(this);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RNXImagePicker.REQUEST_IMAGE) {
                // data may be null for an OK result with no intent; that is treated as a missing
                // URI.
                String imagePath = data == null ? null : data.getDataString();
                LogManager.logKeyValue(TAG, String.format("Image:%s", imagePath));
                // The string goes through StringUtil.nullToEmpty, and the success callback is
                // called even when no URI came back.
                invokeCallback(StringUtil.nullToEmpty(imagePath));
                return;
            } else if (requestCode == RNXImagePicker.REQUEST_VIDEO) {
                String videoPath = data == null ? null : data.getDataString();
                LogManager.logKeyValue(TAG, String.format("Image:%s", videoPath));
                invokeCallback(StringUtil.nullToEmpty(videoPath));
                return;
            } else if (requestCode == RNXImagePicker.REQUEST_VIDEO_IMAGE) {
                String videoPath = data == null ? null : data.getDataString();
                LogManager.logKeyValue(TAG, String.format("Image And Video:%s", videoPath));
                invokeCallback(StringUtil.nullToEmpty(videoPath));
                return;
            }
        }

        // Reached for any non-OK result code, and for RESULT_OK with a request code other than the
        // three picker codes.
        if (failCallback != null) {
            failCallback.invoke();
        }
    }

    /**
     * New intents play no part in the picker flow, so nothing is done here.
     */
    @Override public void onNewIntent(Intent intent) {

    }
}
