package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.activityfork.RNXActivity1;
import com.obdetro.react.activityfork.RNXActivity2;
import com.obdetro.react.modules.vcmanager.VCManager;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A page is minimized to a task card with its screenshot, evicted under memory pressure, and rebuilt on restore; pages kept in memory come back in their order. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MultiTaskAppTest {

    @Test
    public void minimizedPageIsEvictedAndRebuilt() throws Exception {
        Device device = AppStart.boot();
        VCManager pages = (VCManager) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXViewControllerManager");
        // One-element holder that each promise fills with its answer.
        Object[] result = new Object[1];
        // the launcher icon while the app runs: a splash starts on top, and its guard finishes it (not the task's root)
        device.reopen();
        // The splash has finished itself, leaving only the task's root.
        assertEquals(1, device.size());
        assertEquals(RNXActivity1.class, device.current().getClass());
        pages.openNewVC("order", Arguments.createMap(), args -> { });
        device.settle();
        // A page opened on the root is an RNXActivity2.
        assertEquals(RNXActivity2.class, device.current().getClass());

        pages.minimizeTask(map("id", "t1", "title", "Order 7"), AppStart.promise(result));
        // the flow runs on the worker thread (screenshot, then the page goes)
        for (int i = 0; i < 10 && result[0] == null; i++) device.settle();
        ReadableMap card = (ReadableMap) result[0];
        // Right after minimizing, the card's page is still held in memory.
        assertTrue(card.getBoolean("inMemory"));
        assertTrue(new File(URI.create(card.getString("screenShotPath"))).length() > 0);
        // The minimized page is gone; the root is on top again.
        assertEquals(RNXActivity1.class, device.current().getClass());

        // COMPLETE keeps no page in memory (see EvictionTest).
        device.trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        pages.getTaskInfo(AppStart.promise(result));
        device.settle();
        ReadableArray cards = (ReadableArray) result[0];
        assertEquals(1, cards.size());
        // The card stays listed after its page is evicted.
        assertEquals(false, cards.getMap(0).getBoolean("inMemory"));

        // the page is gone: its project is asked to rebuild it
        pages.restoreTask("t1", AppStart.promise(result));
        device.settle();
        assertEquals("t1", ((ReadableMap) result[0]).getString("id"));
        // With no page left, JS gets the restore event with empty param and saveData.
        assertTrue(AppStart.jsCalls().contains("RCTDeviceEventEmitter.emit [\"rnx_internal_restore_task\",{\"inMemory\":false,\"viewName\":null,\"param\":{},\"saveData\":{}}]"));
        pages.deleteTask("t1", AppStart.promise(result));
        device.settle();
        // Restoring consumed the card, so deleting it is rejected with -8 not_found_task.
        assertEquals("reject -8 not_found_task", result[0]);

        // two pages of one task come back at once (startActivities), the later one on top again
        pages.openNewVC("order", Arguments.createMap(), args -> { });
        device.settle();
        pages.openNewVC("pay", Arguments.createMap(), args -> { });
        device.settle();
        List<Activity> before = device.activities();
        // Cleared so the loop below waits for this minimize's answer, not the restore's left in
        // result[0].
        result[0] = null;
        pages.minimizeTask(map("id", "t2", "title", "Pay"), AppStart.promise(result));
        for (int i = 0; i < 10 && result[0] == null; i++) device.settle();
        // Both pages of the task went; only the root remains.
        assertEquals(1, device.size());
        pages.restoreTask("t2", AppStart.promise(result));
        device.settle();
        assertEquals("t2", ((ReadableMap) result[0]).getString("id"));
        // The same page classes come back, in the same order.
        assertEquals(classes(before), classes(device.activities()));
    }

    private static List<Class<?>> classes(List<Activity> activities) {
        List<Class<?>> list = new ArrayList<>();
        for (Activity a : activities) list.add(a.getClass());
        return list;
    }

    /**
     * Values must be String, Integer or ReadableMap; anything else fails the cast.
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
