package com.obdetro.react.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The auto-compress size decision: only an image whose both sides pass 1080 px shrinks, its shorter side to 1080. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapUtilsTest {

    /**
     * Writes a blank PNG of the given size to the cache dir. The name carries the size, so each
     * size gets its own file.
     */
    private static File png(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void onlyImagesLargerThan1080BothWaysShrink() throws Exception {
        // The shorter side 1200 becomes 1080, a scale of 0.9. So 2666 becomes 2399.4, within 1 of
        // 2400.
        assertArrayEquals(new double[]{1080, 2400, 80}, BitmapUtils.computeScaledSize(png(1200, 2666), 1), 1);
        // The 1000 side doesn't pass 1080, so neither side changes.
        assertArrayEquals(new double[]{2000, 1000, 80}, BitmapUtils.computeScaledSize(png(2000, 1000), 1), 0);
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that isn't an image, or one that doesn't exist, gives null and no size.
        assertNull(BitmapUtils.computeScaledSize(text, 1));
        assertNull(BitmapUtils.computeScaledSize(new File(text.getParent(), "missing.png"), 1));
    }
}
