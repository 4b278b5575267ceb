package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.DeviceSources;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.uelog.SessionIdHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The shared client, as the start configures it (the config centre's disable_httpdns false), resolves through HttpDns and adds the ws_* headers (the registered LTE cell's TAC and CI). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SharedClientAppTest {

    @Test
    public void requestsCarryTheWsHeaders() throws Exception {
        // the config centre's config keeps HTTP DNS on: as the server gives it (a copy of its data
        // folder) and as an earlier start saved it in the app's files folder
        Path data = Files.createTempDirectory("backend-data");
        try (Stream<Path> from = Files.walk(Paths.get(BackendServer.DATA))) {
            for (Path f : (Iterable<Path>) from::iterator) {
                Path to = data.resolve(Paths.get(BackendServer.DATA).relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        Path config = data.resolve("config.test-service.example/app/configs/80217/8010006.json");
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replaceFirst("\\{", "{\"disable_httpdns\": false,").getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", data.toString());
        Path files = RuntimeEnvironment.getTempDirectory().createIfNotExists("cn.com.everyphant.jumbo.android-dataDir").resolve("files");
        Files.createDirectories(files);
        Files.write(files.resolve("config_center.json"), "{\"disable_httpdns\":false}".getBytes(StandardCharsets.UTF_8));
        Device device = AppStart.boot();
        DeviceSources.handle("grant", "android.permission.ACCESS_COARSE_LOCATION", device);
        DeviceSources.handle("cell", "lte 460 00 4101 123456 -85", device);
        OkHttpClient client = OkHttpClientProvider.getClient();
        assertTrue(client.dns() instanceof HttpDnsResolver);
        assertTrue(HttpDns.available());
        Request sent;
        try (Response response = client.newCall(new Request.Builder().url("http://ms.test.example/app/time").build()).execute()) {
            sent = response.networkResponse().request();
        }
        assertFalse(GidHelper.getCachedGid().isEmpty());
        assertEquals(GidHelper.getCachedGid(), sent.header("ws_gid"));
        assertEquals("80217", sent.header("ws_pid"));
        assertEquals("8010006", sent.header("ws_vid"));
        assertEquals(SessionIdHolder.getInstance().getSessionId(), sent.header("ws_session_id"));
        assertEquals("BD09", sent.header("ws_coordinate_system"));
        assertEquals("", sent.header("ws_gps")); // no location fix yet
        assertEquals("mcc:460,mnc:00,cid:123456,lac:4101", sent.header("ws_cell"));
    }
}
