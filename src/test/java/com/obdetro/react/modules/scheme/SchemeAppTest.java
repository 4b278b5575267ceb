package com.obdetro.react.modules.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.vcmanager.VCManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** JS sends app urls through the router: a registered route runs, a page route answers through schemeCallBack. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SchemeAppTest {

    @Test
    public void routesRunAndPagesAnswer() throws Exception {
        Device device = AppStart.boot();
        VCManager main = (VCManager) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXViewControllerManager");
        // Reused for every call; each promise overwrites it.
        Object[] result = new Object[1];

        main.sendScheme("blibee-jumbo://shell_info/getToken", AppStart.promise(result));
        // The route answers only after the main thread has run; besides the empty answer, it shows
        // an alert dialog.
        device.settle();
        assertEquals("{}", result[0].toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        main.sendScheme("blibee-jumbo://shell_info/none", AppStart.promise(result));
        // No settle: a url with no route is rejected at once with 404 and the url in the message.
        assertEquals("reject 404 no route: blibee-jumbo://shell_info/none", result[0]);

        // a page of another project, with the callback id in its launch options
        main.sendScheme("blibee-jumbo://blibee-legacy/goto?moduleName=legacy", AppStart.promise(result));
        device.settle();
        // The page runs in the other project's engine. Its launch options carry the callback id
        // that schemeCallBack must be given later, here "1".
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.startsWith("AppRegistry.runApplication [\"legacy\"")
                && c.contains("\"schemeCallbackId\":\"1\"")));
        VCManager legacy = (VCManager) ReactHostManager.getInstance().getInstanceManager("blibee-legacy")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXViewControllerManager");
        // Answered through the legacy project's module, not the sender's; the map reaches the
        // promise that sendScheme was given.
        legacy.schemeCallBack("1", map("data", map("picked", 7)));
        assertEquals(7, ((ReadableMap) result[0]).getMap("data").getInt("picked"));
    }

    /**
     * Takes key, value pairs; an odd count throws ArrayIndexOutOfBoundsException. Values other
     * than String or Integer are cast to ReadableMap.
     */
    private static com.facebook.react.bridge.WritableMap map(Object... kv) {
        com.facebook.react.bridge.WritableMap m = com.facebook.react.bridge.Arguments.createMap();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof String) m.putString((String) kv[i], (String) kv[i + 1]);
            else if (kv[i + 1] instanceof Integer) m.putInt((String) kv[i], (Integer) kv[i + 1]);
            else m.putMap((String) kv[i], (com.facebook.react.bridge.ReadableMap) kv[i + 1]);
        }
        return m;
    }
}
