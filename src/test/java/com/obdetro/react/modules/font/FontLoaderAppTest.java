package com.obdetro.react.modules.font;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.tool.font.FontManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The icon font is there from the start; JS registers an online font from the backend; one the backend lacks stays unknown. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FontLoaderAppTest {

    @Test
    public void onlineFontIsDownloadedAndRegistered() throws Exception {
        Device device = AppStart.boot();
        Context app = RuntimeEnvironment.getApplication();
        // The icon font is available after boot without any JS call.
        assertNotNull(FontManager.getInstance().getTypeface(app, "beeswax-camera-0.0.1"));

        IconFontModule fonts = (IconFontModule) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("FontLoader");
        WritableMap online = Arguments.createMap();
        online.putString("price-digits", "http://static.brandone.example/fonts/price-digits.ttf");
        online.putString("gone", "http://static.brandone.example/fonts/gone.ttf");
        // Both fonts go in one call; the backend has the first and lacks the second.
        fonts.registerOnlineFonts(online);
        // Downloads run in the background; polls up to 100 × 50 ms = 5 s for the font that exists.
        for (int i = 0; i < 100 && FontManager.getInstance().getTypeface(app, "price-digits") == null; i++) {
            Thread.sleep(50);
        }
        // Settles once more so the failing download has also run before "gone" is checked.
        device.settle();
        assertNotNull(FontManager.getInstance().getTypeface(app, "price-digits"));
        // A font the backend lacks is never registered.
        assertNull(FontManager.getInstance().getTypeface(app, "gone"));
    }
}
