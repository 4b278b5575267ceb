package com.obdetro.react.modules.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.evsafen.rnx.mipushmodule.MiPushModule;
import com.facebook.react.bridge.JsOutput;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.xiaomi.mipush.sdk.MiPushClient;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The regId registered at start reaches RNXPushCenter and the token dialog; a message the push
 * service delivers twice reaches JS once, through both listeners, and its receipt reaches the server;
 * an alias command's result reaches JS as that command with its alias; a Huawei notification's tap
 * reaches JS as a click.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushToJsAppTest {

    @Test
    public void deliveredMessageReachesJsOnceWithItsReceipt() throws Exception {
        Device device = AppStart.boot();
        Application app = RuntimeEnvironment.getApplication();
        String regId = MiPushClient.getRegId(app);
        assertNotNull(regId);

        Object[] info = new Object[1];
        PushCenterModule pushCenter = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getNativeModule(PushCenterModule.class);
        pushCenter.getUsablePushInfo(AppStart.promise(info));
        for (int i = 0; i < 100 && info[0] == null; i++) Thread.sleep(20);
        assertEquals("[{\"pushType\":\"MI_PUSH\",\"token\":\"" + regId + "\"}]",
                JsOutput.json(info[0]));

        Bundle extra = new Bundle();
        extra.putString("notifyId", "n-7");
        extra.putString("projectId", "blibee-jumbo");
        extra.putString("clientCallback", "http://b1.notify-api.staging.example/notify/receipt");
        Intent message = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .putExtra("messageId", "m-7").putExtra("content", "hello").putExtra("extra", extra);
        app.sendBroadcast(message);
        app.sendBroadcast(message);
        device.settle();

        long events = AppStart.jsCalls().stream().filter(c -> c.contains("\"messageId\":\"m-7\"")).count();
        assertTrue(AppStart.jsCalls().toString(), AppStart.jsCalls().stream().anyMatch(
                c -> c.startsWith("RCTDeviceEventEmitter.emit [\"onReceiveMessage\",{\"type\":\"onPassThrough\"") && c.contains("\"content\":\"hello\"")));
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.startsWith("RCTDeviceEventEmitter.emit [\"onMiPushResult\"") && c.contains("m-7")));
        assertEquals("one event per listener, once", 2, events);
        File receipt = new File(BackendServer.store("notify"), "receipts/m-7-1.json");
        for (int i = 0; i < 100 && !receipt.isFile(); i++) Thread.sleep(20);
        assertTrue(receipt.isFile());

        SchemeRouter.getInstance().open("blibee-jumbo://shell_info/getToken", null);
        device.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MI_PUSH:" + regId, shadowOf(dialog).getMessage().toString());

        ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext()
                .getNativeModule(MiPushModule.class).setAlias("a-1");
        device.settle();
        assertTrue(AppStart.jsCalls().toString(), AppStart.jsCalls().contains("RCTDeviceEventEmitter.emit "
                + "[\"onMiCommandResult\",{\"commandType\":\"set-alias\",\"result\":true,\"data\":{\"setAlias\":\"a-1\"}}]"));

        app.sendBroadcast(new Intent("com.huawei.android.push.intent.CLICK").putExtra("pushNotifyId", 8)
                .putExtra("pushMsg", "{\"messageId\":\"h-8\",\"projectId\":\"blibee-jumbo\"}"));
        device.settle();
        assertTrue(AppStart.jsCalls().stream().anyMatch(c -> c.startsWith("RCTDeviceEventEmitter.emit [\"onReceiveMessage\",{\"type\":\"onClick\"")
                && c.contains("h-8") && c.contains("HW_PUSH")));
    }
}
