package com.evsafen.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import com.evsafen.sdk.activity.RecoveryActivity;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The crash window: starts that die in the foreground count up across starts; 3 clears the data, more opens the recovery screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecoveryModelOn.class)
public class CrashWindowTest {
    private Application app;
    private FileMapStore marker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(app);
        // The marker file is read directly to check the counts.
        marker = new FileMapStore(new File(app.getFilesDir(), ConfigManager.KEY_RECOVERY_MARKER));
    }

    @After
    public void tearDown() {
        // on is static, so it is set back for the tests that follow.
        RecoveryModelOn.on = true;
    }

    /** One start of the process: Application.onCreate runs ConfigManager.init. */
    private void start() {
        ConfigManager.getInstance().init(app);
    }

    @Test
    public void foregroundDeathsClearDataThenOpenRecovery() throws Exception {
        File userData = new File(app.getFilesDir(), "cart.json");
        start();
        start();
        // Two starts are not near the threshold.
        assertFalse(ConfigManager.getInstance().isNearThreshold());
        start();
        // the counts of the starts before this one decide: two so far
        assertTrue(ConfigManager.getInstance().isNearThreshold());
        assertEquals("3", marker.get(ConfigManager.KEY_NON_BG_DEATH_TIMES));
        assertTrue(userData.createNewFile());

        // This is the fourth start, after three counted ones: the data is cleared and a toast
        // shown, but no activity is started.
        start();
        assertFalse("the data is cleared at the threshold", userData.exists());
        assertEquals("检测到App连续崩溃，App将重置！", ShadowToast.getTextOfLatestToast());
        assertEquals("4", marker.get(ConfigManager.KEY_NON_BG_DEATH_TIMES));
        assertNull(shadowOf(app).getNextStartedActivity());

        // This is the fifth start: the recovery screen opens.
        start();
        assertEquals(RecoveryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashesCountAndNewVersionResets() {
        start();
        ConfigManager.getInstance().onCrash("boom");
        ConfigManager.getInstance().onCrash("boom");
        // Crashes are counted apart from foreground deaths.
        assertEquals("2", marker.get(ConfigManager.KEY_NON_STOP_CRASH_TIMES));
        start();
        // Two crashes before this start put it near the threshold.
        assertTrue(ConfigManager.getInstance().isNearThreshold());

        // A different last version makes the next start a new version, which sets both counts to
        // 0.
        marker.put(ConfigManager.KEY_LAST_VID, "8010005");
        start();
        assertEquals("0", marker.get(ConfigManager.KEY_NON_BG_DEATH_TIMES));
        assertEquals("0", marker.get(ConfigManager.KEY_NON_STOP_CRASH_TIMES));
    }

    @Test
    public void aNewVersionAfterThreeCrashesKeepsTheData() throws Exception {
        File userData = new File(app.getFilesDir(), "cart.json");
        start();
        ConfigManager.getInstance().onCrash("boom");
        ConfigManager.getInstance().onCrash("boom");
        ConfigManager.getInstance().onCrash("boom");
        assertEquals("3", marker.get(ConfigManager.KEY_NON_STOP_CRASH_TIMES));
        assertTrue(userData.createNewFile());

        marker.put(ConfigManager.KEY_LAST_VID, "8010005");
        start();
        assertTrue("a new version starts a new count", userData.exists());
        // No toast means the data wasn't cleared.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ConfigManager.getInstance().isNearThreshold());
    }

    @Test
    public void twentySecondsAliveEndTheWindow() {
        start();
        start();
        ConfigManager.getInstance().scheduleResets();
        // The resets run on the worker handler's looper, so it is that looper which is given 20 s.
        shadowOf(HandlerUtil.getWorkerHandler().getLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals("0", marker.get(ConfigManager.KEY_NON_BG_DEATH_TIMES));
        assertEquals("0", marker.get(ConfigManager.KEY_NON_STOP_CRASH_TIMES));
    }

    @Test
    public void offInTheGeneratedConfigCountsNothing() {
        RecoveryModelOn.on = false;
        start();
        start();
        ConfigManager.getInstance().onCrash("boom");
        // When off, not even the marker file is written.
        assertFalse(new File(app.getFilesDir(), ConfigManager.KEY_RECOVERY_MARKER).exists());
    }
}
