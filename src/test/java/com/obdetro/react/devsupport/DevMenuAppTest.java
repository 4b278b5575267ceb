package com.obdetro.react.devsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactHostManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menu key opens the React dev menu on a page of the beta build and its Reload runs the
 * project's JS again in a new context; the bridge-log broadcast switches the stored setting.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DevMenuAppTest {

    private static String broadcast(Device device, String action) throws Exception {
        String[] result = new String[1];
        // Sent ordered so the final receiver sees the answer set by the app's receiver.
        device.current().sendOrderedBroadcast(new Intent(action), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultCode() + " " + getResultData();
            }
        }, null, Activity.RESULT_OK, null, null);
        // Settling delivers the broadcast; before that, result[0] is null.
        device.settle();
        return result[0];
    }

    private static long runs() {
        // Reload must start the app's JS exactly once more, so the test counts runApplication
        // calls.
        return AppStart.jsCalls().stream().filter(c -> c.startsWith("AppRegistry.runApplication")).count();
    }

    @Test
    public void menuKeyReloadsAndTheBridgeLogSwitchIsKept() throws Exception {
        Device device = AppStart.boot();
        // Kept to show that Reload replaces the context rather than reusing it.
        ReactContext before = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        long runs = runs();
        View window = device.current().getWindow().getDecorView();
        // Down and up make one full key press.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        device.settle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Reload", menu.getAdapter().getItem(0));
        // Item 0 was just checked to be Reload.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        device.settle();
        assertNotSame(before, ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext());
        assertEquals(runs + 1, runs());

        RNXDevSettingImpl settings = RNXDevSettingImpl.get(device.current(), "blibee-jumbo");
        // Read first, so the test passes from either stored state.
        boolean printing = settings.isCanPrintLog();
        // The answer's word depends on the state before the switch.
        assertEquals("-1 Bridge Log " + (printing ? "关闭" : "开启"), broadcast(device, "DEBUG_RNX_ENABLE_BRIDGE_LOG"));
        assertEquals(!printing, settings.isCanPrintLog());
        // The setting is stored as JSON under the project id, so it outlasts this settings object.
        assertEquals("{\"PrintLog\":" + !printing + "}", device.current()
                .getSharedPreferences("rnx_developer_settings", Context.MODE_PRIVATE).getString("blibee-jumbo", null));
    }
}
