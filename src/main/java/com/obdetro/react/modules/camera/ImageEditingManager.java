package com.obdetro.react.modules.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * JS ImageEditor: crops an image to {offset, size} (optionally scaled to displaySize) into a JPEG in
 * the cache directory and returns its file uri.
 */
public class ImageEditingManager extends ReactContextBaseJavaModule {

    public ImageEditingManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ImageEditingManager";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @ReactMethod
    public void cropImage(final String uri, final ReadableMap options, final Callback success, final Callback error) {
        // Checked before the thread starts, so missing keys are reported through error at once.
        if (!options.hasKey("offset") || !options.hasKey("size")) {
            error.invoke("Please specify offset and size");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream is = getReactApplicationContext().getContentResolver().openInputStream(Uri.parse(uri))) {
                    ReadableMap offset = options.getMap("offset");
                    ReadableMap size = options.getMap("size");
                    // The doubles are truncated. For example, x 10.7 becomes 10.
                    int x = (int) offset.getDouble("x");
                    int y = (int) offset.getDouble("y");
                    // Rect's right and bottom are exclusive. A width of 100 at x 10 gives right
                    // 110.
                    Rect rect = new Rect(x, y, x + (int) size.getDouble("width"), y + (int) size.getDouble("height"));
                    Bitmap bitmap = BitmapRegionDecoder.newInstance(is, false).decodeRegion(rect, new BitmapFactory.Options());
                    if (options.hasKey("displaySize")) {
                        ReadableMap display = options.getMap("displaySize");
                        // Scaled to exactly displaySize, so the aspect ratio is not preserved.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) display.getDouble("width"),
                                (int) display.getDouble("height"), true);
                    }
                    // Gets a unique file name in the cache directory. The file is not deleted
                    // here.
                    File file = File.createTempFile("ReactNative_cropped_image_", ".jpg",
                            getReactApplicationContext().getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // JPEG at quality 90.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    // success or error is invoked on the worker thread.
                    success.invoke(Uri.fromFile(file).toString());
                } catch (Exception e) {
                    error.invoke("Could not crop " + uri + ": " + e.getMessage());
                }
            }
        }, "ImageEditing").start();
    }
}
