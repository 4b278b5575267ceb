package com.obdetro.react.modules.rnxbridgemodule;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.broadcast.BroadcastModule;
import com.obdetro.react.modules.vcmanager.VCManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A broadcast from one project's JS reaches the JS of every running project, and native listeners. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MessagingAppTest {

    @Test
    public void broadcastsReachEveryProject() throws Exception {
        Device device = AppStart.boot();
        CatalystInstance main = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        Object[] result = new Object[1];
        ((VCManager) main.getNativeModule("RNXViewControllerManager"))
                .sendScheme("blibee-jumbo://blibee-legacy/goto?moduleName=legacy", AppStart.promise(result));
        // Opens the second project, blibee-legacy, so two projects run JS.
        device.settle();

        ((RnxBridge) main.getNativeModule("RNXBridge")).sendBroadcast(com.facebook.react.bridge.Arguments.createArray(), map("key", "hello"), AppStart.promise(result));
        // "influence" lists native first, then each running project.
        assertEquals("[native, blibee-jumbo, blibee-legacy]", ((ReadableMap) result[0]).getArray("influence").toArrayList().toString());
        BroadcastModule broadcasts = (BroadcastModule) main.getNativeModule("RNXBroadCastManager");
        broadcasts.sendBroadcast("priceChanged", map("p", 3), "");
        device.settle();
        // Two emits, one for each project's JS.
        assertEquals(2, AppStart.jsCalls().stream().filter(c -> c.startsWith("RCTDeviceEventEmitter.emit [\"rnx_internal_bridge_broadcast\"")).count());
        // Each project gets the event once, with the payload unchanged.
        assertEquals(2, AppStart.jsCalls().stream().filter(c -> c.equals("RCTDeviceEventEmitter.emit [\"priceChanged\",{\"p\":3}]")).count());

        List<String> received = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + " " + intent.getStringExtra("a"));
            }
        }, new IntentFilter("com.example.PING"));
        // The map's values arrive as intent extras under the same keys.
        broadcasts.sendNativeBroadcast("com.example.PING", map("a", "x"));
        device.settle();
        assertEquals("[com.example.PING x]", received.toString());
    }

    /**
     * Takes key/value pairs. String and Integer values map to putString and putInt; anything else
     * must be a ReadableMap. An odd-length argument list throws ArrayIndexOutOfBoundsException.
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
