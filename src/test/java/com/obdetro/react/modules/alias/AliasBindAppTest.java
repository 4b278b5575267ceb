package com.obdetro.react.modules.alias;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.obdetro.react.init.ReactHostManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;
import app.push.MessageCenter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

/**
 * RNXDeviceBaseInfoManager binds the user's alias to the device's gid on the device-info
 * server and unbinds it; MessageCenter binds
 * the user to the MiPush regId on the app's push server and unbinds it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AliasBindAppTest {

    /**
     * Polls up to 250 rounds of 20 ms, idling the main looper each time; a missing file reads as
     * "". It returns the last text even if the predicate never held, so the assertion shows what
     * the server stored.
     */
    private static String await(File file, Predicate<String> until) throws Exception {
        String text = "";
        // The sleep sits in the update clause, so it runs only after a round that did not break.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
            if (until.test(text)) break;
        }
        return text;
    }

    @Test
    public void aliasIsBoundAndUnboundOnTheAppsServers() throws Exception {
        AppStart.boot();
        Application app = RuntimeEnvironment.getApplication();
        // the gid the backend gave this device at the start
        String gid = GidHelper.getInstance(app).getGid();
        DeviceBaseInfo module = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getNativeModule(DeviceBaseInfo.class);
        // The device-info server stores one JSON file per process id.
        File devices = new File(BackendServer.store("device-base-info"), GlobalEnv.getPid() + ".json");

        module.setAlias("user-7");
        // requestTime changes per request and is cut off before comparing.
        assertEquals("{\"" + gid + "\":{\"alias\":\"user-7\"", await(devices, t -> t.contains("user-7")).replaceFirst(",\"requestTime\".*", ""));
        module.unsetAlias("user-7");
        // Unbinding removes the gid's entry entirely, leaving an empty object.
        assertEquals("{}", await(devices, t -> t.equals("{}")));

        // The push server keeps its bindings in a separate "notify" store.
        File users = new File(BackendServer.store("notify"), GlobalEnv.getPid() + ".json");
        MessageCenter.getInstance().setAlias("user-7");
        // The bound device is the regId the MiPush client holds, typed ANDROID and MI_PUSH.
        assertEquals("{\"user-7\":[{\"deviceId\":\"" + MiPushClient.getRegId(app) + "\",\"deviceType\":\"ANDROID\",\"pushType\":\"MI_PUSH\"}]}",
                await(users, t -> t.contains("user-7")));
        MessageCenter.getInstance().unsetAlias("user-7");
        assertEquals("{}", await(users, t -> t.equals("{}")));
    }
}
