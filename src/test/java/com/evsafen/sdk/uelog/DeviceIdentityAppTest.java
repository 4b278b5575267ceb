package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.evsafen.sdk.utils.DeviceUtils;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** JS gets the gid the server gave the device (asked again after an answer it couldn't read), its device id, and a time in step with the server's clock. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeviceIdentityAppTest {

    @Test
    public void gidDeviceIdAndServerTimeFromTheServer() throws Exception {
        long offset = 3_600_000; // the server's clock an hour ahead of the device's
        System.setProperty("backend.clock.offset", String.valueOf(offset));
        // the gid server's first answer is a page that isn't JSON (as a gateway on the way may give)
        AtomicBoolean garbled = new AtomicBoolean();
        OkHttpClientProvider.reconfigureClient(builder -> builder.addInterceptor(chain ->
                chain.request().url().encodedPath().equals("/stat/app/gid") && garbled.compareAndSet(false, true)
                        ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                                .body(ResponseBody.create(MediaType.parse("text/html"), "<html>busy</html>")).build()
                        : chain.proceed(chain.request())).build());
        Device device = AppStart.boot();
        ReactContext main = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        SysUtilsModule sys = (SysUtilsModule) main.getCatalystInstance().getNativeModule("RNXSysUtils");
        // the app asks again on its next round, 30 s later
        for (int s = 0; s < 45 && TextUtils.isEmpty(GidHelper.getCachedGid()); s++) {
            device.settle();
        }
        assertTrue(garbled.get());
        Object[] answers = new Object[3];
        sys.getGId(args -> answers[0] = args[0]);
        sys.getDeviceId(args -> answers[1] = args[0]);
        sys.getServerTime(args -> answers[2] = args[0]);
        device.settle();

        String deviceId = DeviceUtils.getDeviceUuid();
        assertEquals(deviceId, answers[1]);
        File record = new File(BackendServer.store("gid"), deviceId + ".json");
        assertEquals(new JSONObject(new String(Files.readAllBytes(record.toPath()))).getString("gid"), answers[0]);
        assertEquals(System.currentTimeMillis() + offset, (double) answers[2], 10_000);
    }
}
