package com.obdetro.react.modules.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.OtherApps;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.react.init.ReactHostManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** RNXImageManager's screenshots of the screen (through the screen-capture prompt) and of a scroll view's whole content. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScreenshotAppTest {

    /**
     * The resolved value is a URI string; its path is decoded, and a null bitmap fails with the
     * value shown.
     */
    private static Bitmap png(Object resolved) {
        Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse((String) resolved).getPath());
        assertTrue(String.valueOf(resolved), bitmap != null);
        return bitmap;
    }

    @Test
    public void screenAndWholeScrollContentAreCaptured() throws Exception {
        Device device = AppStart.boot();
        ReactContext react = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        PhotoModule photos = (PhotoModule) react.getCatalystInstance().getNativeModule("RNXImageManager");
        Object[] result = new Object[1];

        photos.screenshot(100002, AppStart.promise(result));
        device.settle();
        // The console accepts the screen-capture prompt.
        OtherApps.result(device.current(), "ok");
        device.settle();
        View screen = device.current().getWindow().getDecorView();
        Bitmap shot = png(AppStart.await(result));
        // The shot has exactly the decor view's size.
        assertEquals(screen.getWidth() + "x" + screen.getHeight(), shot.getWidth() + "x" + shot.getHeight());
        // It must also match the console's own capture of the decor view pixel for pixel.
        assertTrue(shot.sameAs(cn.com.everyphant.jumbo.console.Screenshots.capture(screen)));

        // JS renders a 100 dp high scroll view around a 300 dp high barcode
        UIManagerModule ui = react.getNativeModule(UIManagerModule.class);
        ViewGroup root = AppStart.find(screen, ReactRootView.class);
        WritableMap scrollProps = Arguments.createMap();
        scrollProps.putDouble("height", 100);
        // The scroll view is 100 high and its barcode child 300 high, so the content overflows the
        // view.
        ViewGroup scroll = (ViewGroup) ui.createViewForConsole("RCTScrollView", scrollProps, root);
        WritableMap codeProps = Arguments.createMap();
        codeProps.putString("codeType", "BarCode");
        codeProps.putString("codeContent", "JUMBO-0042");
        codeProps.putDouble("width", 200);
        codeProps.putDouble("height", 300);
        ui.createViewForConsole("RNXBarCodeView", codeProps, scroll);
        // Settling lays the views out before they are captured.
        device.settle();
        photos.scrollViewScreenshot(scroll.getId(), true, 100002, AppStart.promise(result));
        device.settle();
        Bitmap content = png(AppStart.await(result));
        // The shot's height must equal the content's height. scroll.getHeight() sits on both sides
        // only so the message shows it is the larger value.
        assertEquals(scroll.getChildAt(0).getHeight() + " > " + scroll.getHeight(), content.getHeight() + " > " + scroll.getHeight());
    }
}
