package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.activity.RNXActivityDelegate;
import com.obdetro.react.activityfork.RNXActivity1;
import com.obdetro.react.activityfork.RNXActivity2;
import com.obdetro.react.activityfork.RNXActivity3;
import com.obdetro.react.init.ReactHostManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenuItem;

/** Pages open in pooled activities with their own roots, go back and close, keep their history, and pass options-menu selections on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PagesAppTest {

    @Test
    public void pagesOpenGoBackAndKeepHistory() throws Exception {
        Device device = AppStart.boot();
        VCManager pages = (VCManager) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXViewControllerManager");
        Object[] result = new Object[1];

        pages.openNewVC("home", Arguments.createMap(), args -> result[0] = args[0]);
        device.settle();
        pages.openNewVC("detail", Arguments.createMap(), args -> result[0] = args[0]);
        device.settle();
        assertEquals(RNXActivity3.class, device.current().getClass());
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.startsWith("AppRegistry.runApplication [\"detail\"")));
        int home = ActivityStackUtil.findEntryByActivity(device.activities().get(1)).stackToken;

        pages.recordViewHistory(home, Arguments.fromList(java.util.Arrays.asList("home", "home/list")), AppStart.promise(result));
        pages.queryViewHistory(AppStart.promise(result));
        assertEquals("[RNXActivity1, home, home/list, RNXActivity3]", names((ReadableArray) result[0]));

        // back to the home page: the detail page above it is finished
        pages.backToVC(home, AppStart.promise(result));
        device.settle();
        assertEquals("succ", result[0]);
        assertEquals(RNXActivity2.class, device.current().getClass());
        assertEquals(2, device.size());
        pages.backToVC(999, AppStart.promise(result));
        device.settle();
        assertEquals("reject 1001 Can not find this activity in activity stack", result[0]);

        // an options-menu selection on a page reaches the menu item listeners
        int[] selected = new int[1];
        RNXActivityDelegate.MenuItemListener listener = item -> (selected[0] = item.getItemId()) == 7;
        RNXActivity.addMenuItemListener(listener);
        assertTrue(device.current().onOptionsItemSelected(new RoboMenuItem(7)));
        RNXActivity.removeMenuItemListener(listener);
        assertEquals(7, selected[0]);

        pages.closeVC(home);
        device.settle();
        assertEquals(RNXActivity1.class, device.current().getClass());
    }

    private static String names(ReadableArray pages) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < pages.size(); i++) names.add(pages.getMap(i).getString("name"));
        return names.toString();
    }
}
