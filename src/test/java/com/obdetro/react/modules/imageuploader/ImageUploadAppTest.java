package com.obdetro.react.modules.imageuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** RNXImageUploader's auto-compress sends a large image as a smaller JPEG and a small JPEG as it is. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ImageUploadAppTest {

    /**
     * Draws 400 random circles from a fixed seed, so the picture is the same on every run and too
     * busy to compress to almost nothing.
     */
    private static File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Random random = new Random(3);
        for (int i = 0; i < 400; i++) {
            paint.setColor(0xff000000 | random.nextInt(0xffffff));
            canvas.drawCircle(random.nextInt(width), random.nextInt(height), 20 + random.nextInt(120), paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to the JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private static JSONObject upload(ImageUploaderModule uploader, String id, File image) throws Exception {
        WritableMap item = Arguments.createMap();
        item.putString("uri", "file://" + image.getPath());
        WritableArray images = Arguments.createArray();
        images.pushMap(item);
        Object[] result = new Object[1];
        uploader.uploadByAutoCompress(id, "http://upload.example/images", Arguments.createMap(), Arguments.createMap(), images, AppStart.promise(result));
        Object answer = AppStart.await(result);
        // A non-String answer fails here, with the answer shown in the message.
        assertTrue(String.valueOf(answer), answer instanceof String);
        return new JSONObject((String) answer).getJSONObject("data").getJSONArray("files").getJSONObject(0);
    }

    /**
     * The path in a file entry is relative to the parent of the backend's "uploads" store.
     */
    private static File stored(JSONObject file) throws Exception {
        return new File(BackendServer.store("uploads").getParentFile(), file.getString("path"));
    }

    @Test
    public void largeImagesAreSentCompressedAndSmallJpegsAsTheyAre() throws Exception {
        AppStart.boot();
        ImageUploaderModule uploader = (ImageUploaderModule) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXImageUploader");

        File large = image("large.png", 1600, 1200, Bitmap.CompressFormat.PNG);
        File sent = stored(upload(uploader, "a1", large));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent.getPath(), bounds);
        // 1600x1200 arrives as a 1440x1080 JPEG: both sides scaled by 0.9, so the 4:3 shape is
        // kept.
        assertEquals("image/jpeg 1440x1080", bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight);
        assertTrue(sent.length() + " < " + large.length(), sent.length() < large.length());

        File small = image("small.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
        // The small JPEG must arrive byte for byte unchanged.
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(stored(upload(uploader, "a2", small)).toPath()));

        Object[] result = new Object[1];
        // The upload of "a2" has already finished, so cancelling it rejects with 1002.
        uploader.cancel("a2", AppStart.promise(result));
        assertEquals("reject 1002 参数错误", AppStart.await(result));
    }
}
