package com.obdetro.react.modules.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** JS key/value storage (RNXDataShareManager) over the encrypted shared settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsModuleTest {

    @Test
    public void valuesAreKeptEncryptedAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(app);
        SettingsModule settings = new SettingsModule(new ReactApplicationContext(app, "test"));
        // One slot shared by the promise and the callback answers.
        Object[] result = new Object[1];

        settings.setValue("city", "Hangzhou", AppStart.promise(result));
        // setValue resolves true.
        assertEquals(true, result[0]);
        // stored through EncryptionHelper, not as plain text
        String stored = app.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE).getString("city", null);
        assertNotEquals("Hangzhou", stored);
        // The stored text decrypts back through the same helper.
        assertEquals("Hangzhou", EncryptionHelper.getInstance(app).decrypt(stored));
        // get answers through a callback, with the value as its first argument.
        settings.get("city", args -> result[0] = args[0]);
        assertEquals("Hangzhou", result[0]);
        // The module's constants also hold the stored values under "sharedData".
        assertEquals("Hangzhou", ((Map<?, ?>) settings.getConstants().get("sharedData")).get("city"));

        settings.deleteValueForKey("city", AppStart.promise(result));
        settings.get("city", args -> result[0] = args[0]);
        // A deleted key reads as "", not null.
        assertEquals("", result[0]);
    }
}
