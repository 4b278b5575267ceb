package com.evsafen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.config.ConfigCenterModule;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

/** The config centre's config reaches JS from the start; a changed config, fetched on the app's repeat, reaches JS as the change event. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ConfigCenterAppTest {

    @Test
    public void serverConfigReachesJsAndItsChangeComesAsAnEvent() throws Exception {
        // the server's data folder as a copy, so that the config it holds can change
        Path data = Files.createTempDirectory("backend-data");
        // The walk visits the root and each folder before what it holds, so folders exist before
        // files are copied into them. The root resolves to data itself.
        try (Stream<Path> files = Files.walk(Paths.get(BackendServer.DATA))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get(BackendServer.DATA).relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        // This must be set before boot, so that the server serves the copy.
        System.setProperty("backend.data", data.toString());
        Device device = AppStart.boot();
        ReactContext main = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        ConfigCenterModule module = (ConfigCenterModule) main.getCatalystInstance().getNativeModule("ConfigCenterManager");
        Object[] result = new Object[1];
        module.getConfig(AppStart.promise(result));
        assertEquals("enable", ((ReadableMap) result[0]).getString("enableRequestHostLog"));

        // This is the copy's file, the one the server reads.
        Path config = data.resolve("config.test-service.example/app/configs/80217/8010006.json");
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("\"enable\"", "\"disable\"").getBytes(StandardCharsets.UTF_8));
        // the app asks again CONFIG_CENTER_REPEAT_REQUEST_TIME (10 minutes) of device time later
        for (int s = 0; s < 660 && changeEvents() == 0; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Real time lets the fetch on other threads finish between steps.
            Thread.sleep(5);
        }
        device.settle();
        // Exactly one change event is expected, not one per poll.
        assertEquals(1, changeEvents());
        module.getConfig(AppStart.promise(result));
        assertEquals("disable", ((ReadableMap) result[0]).getString("enableRequestHostLog"));
    }

    private static long changeEvents() {
        // Only calls that are the change event and carry the new value count.
        return AppStart.jsCalls().stream()
                .filter(c -> c.contains("\"onConfigChanged\"") && c.contains("\"enableRequestHostLog\":\"disable\"")).count();
    }
}
