package com.evsafen.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.widget.Button;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.evsafen.sdk.activity.RecoveryActivity;
import com.zalneto.fdc.SplashActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** With the recovery model on, a start after repeated foreground deaths shows the recovery screen (in its own process, which keeps the counts in the background), which clears the app's data. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = RecoveryModelOn.class)
public class RecoveryAppTest {

    @Test
    public void recoveryScreenClearsTheData() throws Exception {
        Device device = AppStart.boot();
        Application app = RuntimeEnvironment.getApplication();
        FileMapStore marker = new FileMapStore(new File(app.getFilesDir(), ConfigManager.KEY_RECOVERY_MARKER));
        // Booting counts as one foreground start.
        assertEquals("1", marker.get(ConfigManager.KEY_NON_BG_DEATH_TIMES));

        // the process died in the foreground three more times: the next start counts four
        marker.put(ConfigManager.KEY_NON_BG_DEATH_TIMES, "4");
        ConfigManager.getInstance().init(app);
        device.settle();
        assertEquals(RecoveryActivity.class, device.current().getClass());
        // in the background, the counts stay while the recovery screen's own process runs
        device.home();
        device.settle();
        // The count is five, one above the value put, and it is left as is in the background.
        assertEquals("5", marker.get(ConfigManager.KEY_NON_BG_DEATH_TIMES));
        device.reopen();
        device.settle();

        // The first Button in the recovery screen's window is the one that clears.
        Button clear = AppStart.find(device.current().getWindow().getDecorView(), Button.class);
        clear.performClick();
        device.settle();
        assertFalse(new File(app.getFilesDir(), ConfigManager.KEY_RECOVERY_MARKER).exists());
        // The shared_prefs folder beside the files folder is removed too.
        assertFalse(new File(app.getFilesDir().getParentFile(), "shared_prefs").exists());
        // The device records the exit instead of ending the test's process.
        assertEquals("System.exit(0)", device.ended());
        // After the exit, the app is started again at the splash screen.
        assertEquals(SplashActivity.class.getName(), device.relaunched().get(0).getComponent().getClassName());
    }
}
