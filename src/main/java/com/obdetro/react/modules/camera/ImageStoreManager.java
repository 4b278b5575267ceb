package com.obdetro.react.modules.camera;

import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * JS ImageStore: the bytes of an image (file: or content: uri) as base64.
 */
public class ImageStoreManager extends ReactContextBaseJavaModule {

    public ImageStoreManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ImageStoreManager";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @ReactMethod
    public void getBase64ForTag(final String uri, final Callback success, final Callback error) {
        // Read off the calling thread, and the callbacks are invoked from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream is = getReactApplicationContext().getContentResolver().openInputStream(Uri.parse(uri))) {
                    // The whole image is held in memory, and the base64 string is about 4/3 of its
                    // size. For example, 3 MB of bytes becomes about 4 MB of text.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // NO_WRAP yields one line without newline characters.
                    success.invoke(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                } catch (Exception e) {
                    error.invoke("Could not read " + uri + ": " + e.getMessage());
                }
            }
        }, "ImageStore").start();
    }
}
