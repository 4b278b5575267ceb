package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.DeviceSources;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.uelog.SessionIdHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The shared client, as the start configures it, resolves through HttpDns and adds the ws_* headers (the registered LTE cell's TAC and CI). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SharedClientAppTest {

    @Test
    public void requestsCarryTheWsHeaders() throws Exception {
        Device device = AppStart.boot();
        // Granted before the cell is set, so that cell data can be read for ws_cell.
        DeviceSources.handle("grant", "android.permission.ACCESS_COARSE_LOCATION", device);
        // Fields: mcc 460, mnc 00, TAC 4101, CI 123456. In ws_cell the TAC goes out as lac and the
        // CI as cid.
        DeviceSources.handle("cell", "lte 460 00 4101 123456 -85", device);
        OkHttpClient client = OkHttpClientProvider.getClient();
        // Name lookups go through HttpDns, and HttpDns must be up before the request.
        assertTrue(client.dns() instanceof HttpDnsResolver);
        assertTrue(HttpDns.available());
        Request sent;
        try (Response response = client.newCall(new Request.Builder().url("http://ms.test.example/app/time").build()).execute()) {
            // The network response's request holds the headers as they were sent, after the
            // client's interceptors ran, not as they were built.
            sent = response.networkResponse().request();
        }
        // A non-empty gid keeps the next check from passing with both sides empty.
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
