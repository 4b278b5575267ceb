package com.obdetro.react.modules.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.DeviceSide;
import cn.com.everyphant.jumbo.console.OtherApps;
import android.widget.TextView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.imagepicker.RNXImagePicker;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** RNXImageManager asks the gallery and the camera (played by the console) and resolves what they answer; ImagePicker, through the chooser. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PhotoPickAppTest {

    @Test
    public void pickedImageResolvesAndCancelledPhotoResolvesEmpty() throws Exception {
        Device device = AppStart.boot();
        PhotoModule photos = (PhotoModule) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXImageManager");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // A 64x48 PNG at quality 100; its bytes are compared with what the picked URI returns.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Object[] result = new Object[1];

        photos.selectPicture(false, AppStart.promise(result));
        // Each settle lets the next screen come up before the console answers it: first the
        // permission prompt, then the gallery.
        device.settle();
        DeviceSide.handle("permission", "grant", device);
        device.settle();
        // The gallery, played by the console, answers with the picture's path.
        OtherApps.result(device.current(), "ok " + picture.getPath());
        device.settle();
        Uri picked = Uri.parse((String) result[0]);
        // Only the MediaStore prefix is compared; the id after the last slash is not checked.
        assertEquals("content://media/external/images/media", picked.toString().substring(0, picked.toString().lastIndexOf('/')));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = device.current().getContentResolver().openInputStream(picked)) {
            in.transferTo(bytes);
        }
        // Reading the picked URI must return the original file's bytes.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), bytes.toByteArray());

        photos.takePhoto(false, AppStart.promise(result));
        device.settle();
        DeviceSide.handle("permission", "grant", device);
        device.settle();
        OtherApps.result(device.current(), "cancel");
        device.settle();
        // A cancelled photo resolves with an empty string rather than rejecting.
        assertEquals("", result[0]);

        // ImagePicker asks through Android's chooser, which lists the gallery; the user picks it
        RNXImagePicker picker = (RNXImagePicker) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("ImagePicker");
        WritableMap images = Arguments.createMap();
        images.putBoolean("showImages", true);
        images.putBoolean("showVideos", false);
        // A failure stores "failed", so the assertion below fails visibly instead of passing on a
        // stale result.
        picker.openSelectDialog(images, args -> result[0] = args[0], args -> result[0] = "failed");
        device.settle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's first row must be the gallery.
        assertEquals("Gallery", ((TextView) chooser.getListView().getChildAt(0)).getText().toString());
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(0), 0, 0);
        // The click opens the gallery, which the console answers like the one above.
        OtherApps.result(device.current(), "ok " + picture.getPath());
        device.settle();
        assertEquals("content://media/external/images/media", ((String) result[0]).substring(0, ((String) result[0]).lastIndexOf('/')));
    }
}
