package com.obdetro.react.views.splashview;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import cn.com.everyphant.jumbo.android.R;
import cn.com.everyphant.jumbo.console.AppStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The native splash covers the React root until its first draw, then goes to JS's RNXSplashView. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SplashOverlayAppTest {

    @Test
    public void nativeSplashIsHandedToJsOnFirstDraw() throws Exception {
        Activity top = AppStart.boot().current();

        // the change event went to the RNXSplashView JS rendered (tag 3), which then unmounted it
        assertTrue(AppStart.jsCalls().toString(), AppStart.jsCalls().contains("RCTEventEmitter.receiveEvent [3,\"topChange\",{}]"));
        // findViewById gives null because the native splash image was taken out of the activity's
        // views, not merely hidden.
        assertNull(top.findViewById(R.id.splash_image));
    }
}
