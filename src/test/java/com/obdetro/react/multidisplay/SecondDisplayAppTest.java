package com.obdetro.react.multidisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.DeviceSources;
import com.facebook.react.views.view.ReactViewGroup;
import com.obdetro.react.init.InitFlow;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.RNXRootContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The service puts a splash presentation on a second display, then the project's React root. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SecondDisplayAppTest {

    @Test
    public void splashThenReactRootOnSecondDisplay() throws Exception {
        Device device = AppStart.boot();
        // The qualifier gives a 480 by 320 landscape display, the source of the 480 and 320
        // checked below.
        int display = ShadowDisplayManager.addDisplay("w480dp-h320dp-land");
        Intent init = new Intent(RuntimeEnvironment.getApplication(), MultiDisplayService.class)
                .putExtra(MultiDisplayService.KEY_DISPLAY_COMMAND, MultiDisplayService.COMMAND_INIT_PRESENTATION)
                .putExtra(MultiDisplayService.KEY_DISPLAY_ID, display);
        // its window of TYPE_SYSTEM_ALERT is taken once the app holds SYSTEM_ALERT_WINDOW, as the console grants it
        DeviceSources.handle("grant", Manifest.permission.SYSTEM_ALERT_WINDOW, device);
        // Started only after the grant, so the presentation's window can be added.
        device.startService(init);
        device.settle();
        // The cast holds only while the splash is the latest dialog shown.
        SplashPresentation presentation = (SplashPresentation) ShadowDialog.getLatestDialog();
        assertEquals(display, presentation.getDisplay().getDisplayId());
        assertTrue(presentation.isShowing());
        assertEquals(480, presentation.findViewById(cn.com.everyphant.jumbo.android.R.id.splash_image).getWidth());

        // A one-slot array, because the anonymous class can only capture an effectively final
        // local.
        ReactIniter[] bound = new ReactIniter[1];
        new InitFlow() {
            @Override
            protected ReactIniter createIniter() {
                return ReactIniter.getBuilder().setProjectID("blibee-jumbo").setModuleName("second").build();
            }

            @Override
            protected void onContainerReady(ReactIniter ready, Class activityClass) {
                bound[0] = ready;
            }
        }.start();
        // Settling first lets onContainerReady fill bound[0] before it goes into the bind intent.
        device.settle();
        // Copying init keeps the display id, and the second command extra replaces the first.
        device.startService(new Intent(init).putExtra(MultiDisplayService.KEY_DISPLAY_COMMAND, MultiDisplayService.COMMAND_BIND_CONTEXT)
                .putExtra(ReactIniter.INTENT_REACT_INITER, bound[0]));
        device.settle();
        RNXRootContainer root = AppStart.find(presentation.getWindow().getDecorView(), RNXRootContainer.class);
        assertNotNull(AppStart.find(root, ReactViewGroup.class));
        // The root fills the presentation, so its height is the display's 320.
        assertEquals(320, root.getHeight());
        // "second" is the module name that createIniter set.
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.startsWith("AppRegistry.runApplication [\"second\"")));
    }
}
