package com.zalneto.fdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;
import cn.com.everyphant.jumbo.android.R;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zalneto.fdc.modules.splash.SplashActivityModule;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The splash image JS sets through RNXSplashConfigManager is what the app's splash view shows, within its time window. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashImageTest {

    @Test
    public void splashImageSetFromJsShowsOnlyWithinItsWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil.init(app);
        File png = new File(app.getCacheDir(), "splash.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // This is a 30 × 40 image, and its height of 40 is what the shown drawable must
            // report.
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SplashActivityModule module = new SplashActivityModule(new ReactApplicationContext(app, "blibee-jumbo"));
        MainApplication views = new MainApplication();
        long now = System.currentTimeMillis();

        // A window from a minute ago to a minute ahead contains now, so the image shows.
        module.setSplashImage(window(png, now - 60_000, now + 60_000), new PromiseImpl(null, null));
        ImageView shown = views.createView(app).findViewById(R.id.splash_image);
        assertEquals(40, shown.getDrawable().getIntrinsicHeight());

        // This setting replaces the first. Its window ended a second ago, so no image shows even
        // though the file is still there.
        module.setSplashImage(window(png, now - 60_000, now - 1_000), new PromiseImpl(null, null));
        assertNull(((ImageView) views.createView(app).findViewById(R.id.splash_image)).getDrawable());
    }

    private static WritableArray window(File file, long start, long end) {
        WritableMap image = Arguments.createMap();
        image.putString("filePath", file.getPath());
        // Times are epoch milliseconds passed as doubles. Such values stay far below 2^53, so a
        // double holds them exactly.
        image.putDouble("startTime", start);
        image.putDouble("endTime", end);
        WritableArray images = Arguments.createArray();
        images.pushMap(image);
        return images;
    }
}
