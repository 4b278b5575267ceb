/*
 * Opens the system picker for images, videos or both for the JavaScript module "ImagePicker".
 * openSelectDialog picks a path from two boolean flags. Each path waits for the current Activity
 * through getCurrentActivityAsync, registers a fresh ImagePickerResultListener with the caller's
 * callbacks, then starts a chooser with the request code that listener checks. If starting the
 * chooser throws, the listener is removed and the fail callback is called, so a launch failure is
 * still reported. When both flags are false, no picker opens and neither callback is called.
 */
package com.obdetro.react.modules.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.LogManager;

public class RNXImagePicker extends ReactContextBaseJavaModule {

    private static final String TAG = "RNXImagePicker";
    private static final String RNX_NAME = "ImagePicker";

    /**
     * Request codes come from CyclicIdGenerator at class initialization and stay fixed afterwards;
     * ImagePickerResultListener compares results against these same constants to choose the
     * success path.
     */
    public static final int REQUEST_IMAGE = com.evsafen.sdk.utils.CyclicIdGenerator.nextId();
    public static final int REQUEST_VIDEO = com.evsafen.sdk.utils.CyclicIdGenerator.nextId();
    public static final int REQUEST_VIDEO_IMAGE = com.evsafen.sdk.utils.CyclicIdGenerator.nextId();

    public RNXImagePicker(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override public String getName() {
        return RNX_NAME;
    }

    @ReactMethod public void openSelectDialog(ReadableMap map, final Callback successCallback,
        final Callback failCallback) {

        boolean showImages = map.getBoolean("showImages");
        boolean showVideos = map.getBoolean("showVideos");

        // Both flags select the combined picker; for example, showImages true with showVideos
        // false opens the image picker only.
        if (showImages && showVideos) {
            selectImageAndVideo(successCallback, failCallback);
        } else if (showImages) {
            selectImage(successCallback, failCallback);
        } else if (showVideos) {
            selectVideo(successCallback, failCallback);
        }
    }

    private void selectImage(final Callback successCallback, final Callback failCallback) {
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override public void operate(Activity activity) {
                ImagePickerResultListener listener = ImagePickerResultListener.create(successCallback, failCallback,
                    getReactApplicationContext());
                // The listener is registered before startActivityForResult, so it is already in
                // place when the result is delivered.
                ImagePickerResultListener.addListener(getReactApplicationContext(), listener);
                try {
                    Intent getAlbum = new Intent(Intent.ACTION_PICK);
                    getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    Intent chooser = Intent.createChooser(getAlbum, "图片选择");
                    activity.startActivityForResult(chooser, REQUEST_IMAGE);
                } catch (Exception exception) {
                    LogManager.logKeyValue("com.error.picker.image", ThrowableFormatter.formatThrowable(exception));
                    // Removing the listener here keeps it from later taking some other activity
                    // result and calling the callbacks a second time.
                    ImagePickerResultListener.removeListener(getReactApplicationContext(), listener);
                    failCallback.invoke();
                }
            }
        });
    }

    private void selectVideo(final Callback successCallback, final Callback failCallback) {
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override public void operate(Activity activity) {
                ImagePickerResultListener listener = ImagePickerResultListener.create(successCallback, failCallback,
                    getReactApplicationContext());
                ImagePickerResultListener.addListener(getReactApplicationContext(), listener);

                try {
                    Intent getAlbum = new Intent(Intent.ACTION_PICK);
                    // Same flow as selectImage, but for the external video collection and
                    // REQUEST_VIDEO.
                    getAlbum.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                    Intent chooser = Intent.createChooser(getAlbum, "视频选择");
                    activity.startActivityForResult(chooser, REQUEST_VIDEO);
                } catch (Exception exception) {
                    LogManager.logKeyValue("com.error.picker.video", ThrowableFormatter.formatThrowable(exception));
                    ImagePickerResultListener.removeListener(getReactApplicationContext(), listener);
                    failCallback.invoke();
                }
            }
        });
    }

    private void selectImageAndVideo(final Callback successCallback, final Callback failCallback) {

        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override public void operate(Activity activity) {

                ImagePickerResultListener listener = ImagePickerResultListener.create(successCallback, failCallback,
                    getReactApplicationContext());
                ImagePickerResultListener.addListener(getReactApplicationContext(), listener);
                try {
                    // KITKAT 及以上可同时指定多个 MIME 类型
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent getAlbum = new Intent(Intent.ACTION_PICK);
                        getAlbum.setType("*/*");
                        getAlbum.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                        Intent chooser = Intent.createChooser(getAlbum, "图片、视频选择");
                        // Both branches use REQUEST_VIDEO_IMAGE, so the listener treats the result
                        // the same whichever branch launched the picker.
                        activity.startActivityForResult(chooser, REQUEST_VIDEO_IMAGE);
                    } else {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Before KitKat, a single type string carrying both MIME patterns is set
                        // on the images collection URI instead.
                        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/* video/*");
                        Intent chooser = Intent.createChooser(pickIntent, "图片、视频选择");
                        activity.startActivityForResult(chooser, REQUEST_VIDEO_IMAGE);
                    }
                } catch (Exception exception) {
                    LogManager.logKeyValue("com.error.picker.image.video", ThrowableFormatter.formatThrowable(exception));
                    ImagePickerResultListener.removeListener(getReactApplicationContext(), listener);
                    // failCallback is called directly rather than through the listener, because
                    // the listener was just removed.
                    failCallback.invoke();
                }
            }
        });
    }
}
