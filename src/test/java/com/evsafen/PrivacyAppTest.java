package com.evsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.privacy.PrivacyModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The app starts with the privacy gate closed; the location the logs carry waits for the
 * user's agreement, which JS gives through PrivacyModule; the agreement is kept where the next
 * start's AppConfig.init reads it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PrivacyAppTest {

    @Test
    public void gatedPartsWaitForTheAgreementWhichIsKept() throws Exception {
        Device device = AppStart.boot();
        // The module is taken from the current context of the "blibee-jumbo" instance.
        PrivacyModule privacy = (PrivacyModule) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("PrivacyModule");
        // The promise writes into this single slot. It is reused, so each assert reads the latest
        // answer.
        Object[] result = new Object[1];
        privacy.hasAgreed(AppStart.promise(result));
        assertEquals(false, result[0]);
        // Before the agreement, the logs carry no location at all.
        assertEquals("", LocationFetcher.getLocationText());
        assertFalse(PrivacyManager.getInstance().hasAgreedRecord(device.current()));

        privacy.agree(AppStart.promise(result));
        assertEquals("success", result[0]);
        // This lets the parts the agreement starts run before they are checked.
        device.settle();
        privacy.hasAgreed(AppStart.promise(result));
        assertEquals(true, result[0]);
        // the location client now runs; this device has no fix, which the logs carry as 0,0
        assertEquals("0.0,0.0", LocationFetcher.getLocationText());
        // The agreement is kept, so the next start sees it.
        assertTrue(PrivacyManager.getInstance().hasAgreedRecord(device.current()));
    }
}
