package com.obdetro.debugbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.debugbutton.surface.DropEditText;
import com.obdetro.debugbutton.surface.FloatView;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.obdetro.react.views.hywebview.HyWebView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * The beta build floats the debug button over the app's page; a long press on it opens the
 * settings screens, whose changed value reaches the app; a tap opens the JS environment page; JS reads the selected server environment and hides the button or changes the
 * web views' trusted hosts through DebugTool.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DebugButtonAppTest {

    /** A finger on the view's middle, held that long. */
    private static void tap(View view, long holdMs) {
        // Events go to the root view, so the finger's point is in window coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for holdMs advances the clock so a long-press timeout can fire
        // before UP; 0 gives a plain tap.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        // The same downTime ties DOWN and UP into one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOpensTheEnvironmentPageWhichReadsAndHides() throws Exception {
        Device device = AppStart.boot();
        Activity page = device.current();
        // find returns the first FloatView under the page's decor view.
        FloatView button = AppStart.find(page.getWindow().getDecorView(), FloatView.class);
        assertEquals(View.VISIBLE, button.getVisibility());

        // a long press (the app sets no long-click listener) opens the settings screen; a project's
        // row opens its config screen, whose changed value reaches the app when it is left
        tap(button, 700);
        // 700 ms exceeds the platform's default 500 ms long-press timeout; settle lets the
        // settings screen start.
        device.settle();
        Activity settings = device.current();
        // The first TextView on the settings screen is a project's row.
        AppStart.find(settings.getWindow().getDecorView(), TextView.class).performClick();
        device.settle();
        assertEquals(ConfigActivity.class, device.current().getClass());
        // the action bar's up arrow leaves the config screen as the back key does
        assertTrue(device.current().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        device.settle();
        assertSame(settings, device.current());
        AppStart.find(settings.getWindow().getDecorView(), TextView.class).performClick();
        device.settle();
        assertEquals(ConfigActivity.class, device.current().getClass());
        // Editing the built-in "dev" value is what forks the "devcopy1" environment read below.
        AppStart.find(device.current().getWindow().getDecorView(), DropEditText.class).setText("http://gray.example");
        // The changed value is sent to JS as DebugItemsChange only when the config screen is left.
        device.current().onBackPressed();
        device.settle();
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.contains("DebugItemsChange") && c.contains("http://gray.example")));
        // The second back leaves the settings screen for the app's page.
        device.current().onBackPressed();
        device.settle();
        assertSame(page, device.current());

        // A hold of 0 is a tap, which opens the environment page rather than the settings.
        tap(button, 0);
        device.settle();
        assertNotSame(page, device.current());
        List<String> calls = AppStart.jsCalls();
        // The failure message shows the last JS call.
        assertTrue(calls.get(calls.size() - 1), calls.stream().anyMatch(c -> c.startsWith("AppRegistry.runApplication")
                && c.contains("\"view\":\"pages/envList/index\"")));

        ReactApplicationContext js = (ReactApplicationContext) ReactHostManager.getInstance()
                .getInstanceManager("blibee-jumbo").getCurrentReactContext();
        DebugToolModule debugTool = (DebugToolModule) js.getCatalystInstance().getNativeModule("DebugTool");
        Object[] env = new Object[1];
        debugTool.getCurrentEnv(AppStart.promise(env));
        assertEquals("devcopy1", env[0]); // the edit of the built-in "dev" forked a copy, now selected

        // Hiding applies on the main thread, so settle runs before visibility is checked.
        debugTool.hideForMonkeyTest(true);
        device.settle();
        assertEquals(View.GONE, button.getVisibility());

        // The empty host is dropped from the list.
        debugTool.webViewInjectWhiteList(Arguments.fromList(List.of("shop.example", "")));
        assertEquals(List.of("shop.example"), HyWebView.getWhiteList(js));
        // Disabling empties the list; re-enabling restores the default list, not the custom one.
        debugTool.disableWebViewInjectWhiteList(true);
        assertEquals(List.of(), HyWebView.getWhiteList(js));
        debugTool.disableWebViewInjectWhiteList(false);
        assertEquals(HyWebView.getDefaultWhiteList(), HyWebView.getWhiteList(js));
    }
}
