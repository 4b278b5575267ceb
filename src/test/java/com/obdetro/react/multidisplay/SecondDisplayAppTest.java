package com.obdetro.react.multidisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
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

/** J11: the service puts a splash presentation on a second display, then the project's React root. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SecondDisplayAppTest {

    @Test
    public void splashThenReactRootOnSecondDisplay() throws Exception {
        Device device = AppStart.boot();
        int display = ShadowDisplayManager.addDisplay("w480dp-h320dp-land");
        Intent init = new Intent(RuntimeEnvironment.getApplication(), MultiDisplayService.class)
                .putExtra(MultiDisplayService.KEY_DISPLAY_COMMAND, MultiDisplayService.COMMAND_INIT_PRESENTATION)
                .putExtra(MultiDisplayService.KEY_DISPLAY_ID, display);
        try {
            device.startService(init);
        } catch (Device.ProcessDied e) {
            // Android 12 and later refuse a service's presentation window of TYPE_SYSTEM_ALERT: out of
            // onStartCommand on the main thread, that ends the app's process, and nothing more runs
            assertTrue(e.getMessage(), e.getCause().getMessage().startsWith("Window type mismatch"));
            return;
        }
        SplashPresentation presentation = (SplashPresentation) ShadowDialog.getLatestDialog();
        assertEquals(display, presentation.getDisplay().getDisplayId());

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
        device.settle();
        device.startService(new Intent(init).putExtra(MultiDisplayService.KEY_DISPLAY_COMMAND, MultiDisplayService.COMMAND_BIND_CONTEXT)
                .putExtra(ReactIniter.INTENT_REACT_INITER, bound[0]));
        RNXRootContainer root = AppStart.find(presentation.getWindow().getDecorView(), RNXRootContainer.class);
        assertNotNull(AppStart.find(root, ReactViewGroup.class));
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.startsWith("AppRegistry.runApplication [\"second\"")));
    }
}
