package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.evsafen.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogManagerTest {

    /**
     * Renders each entry of the tag as "priority:message", e.g. "3:d" for Log.DEBUG, so level and
     * order are compared in one assertion.
     */
    private static List<String> lines(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.type + ":" + item.msg);
        }
        return out;
    }

    /**
     * Printer and env are static, so they are put back after every test to keep later tests
     * unaffected.
     */
    @After
    public void restore() {
        LogManager.setPrinter(new DefaultLogPrinter());
        AppConfig.env = 0;
    }

    @Test
    public void defaultPrinterWritesEveryLevelOutsideProductOnly() {
        LogManager.setPrinter(new DefaultLogPrinter());
        AppConfig.env = 2; // GlobalEnv.DEV
        LogManager.debug("T", "d");
        // detail logs at VERBOSE, not DEBUG.
        LogManager.detail("T", "v");
        LogManager.logWarn("T", "w");
        LogManager.error("T", "e");
        assertEquals(List.of(Log.DEBUG + ":d", Log.VERBOSE + ":v", Log.WARN + ":w", Log.ERROR + ":e"), lines("T"));

        // In env 0 the default printer writes nothing, not even errors.
        AppConfig.env = 0; // GlobalEnv.PRODUCT
        LogManager.logError("P", "hidden");
        assertTrue(lines("P").isEmpty());
    }

    @Test
    public void shopPrinterFollowsItsLevelSwitches() {
        LogManager.setPrinter(new ShopLogPrinter());
        // Built-in defaults: info and error on, verbose, debug and warn off.
        LogManager.logDebug("S", "d");
        LogManager.logInfo("S", "i");
        LogManager.logWarn("S", "w");
        LogManager.logError("S", "e");
        assertEquals(List.of(Log.INFO + ":i", Log.ERROR + ":e"), lines("S"));

        ShopLogPrinter.enableDebug = true;
        // finally turns the static switch back off even if logging throws, so later tests start
        // from the defaults.
        try {
            LogManager.logDebug("S2", "d");
        } finally {
            ShopLogPrinter.enableDebug = false;
        }
        // A new tag keeps this line apart from the earlier entries under "S".
        assertEquals(List.of(Log.DEBUG + ":d"), lines("S2"));
    }
}
