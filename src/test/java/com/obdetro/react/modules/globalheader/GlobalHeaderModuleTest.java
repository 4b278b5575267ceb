package com.obdetro.react.modules.globalheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Headers set from JS go on the shared client's requests to white hosts only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalHeaderModuleTest {

    @Test
    public void headersGoToWhiteHostsOnly() throws Exception {
        AppStart.sdk();
        GlobalHeaderModule module = new GlobalHeaderModule(null);
        Object[] result = new Object[1];
        WritableMap headers = Arguments.createMap();
        headers.putString("x-shop", "s1");
        module.addHeaders(headers, AppStart.promise(result));
        assertEquals("succ", result[0]);
        // Headers alone are not sent; the host has to be in the white list too.
        module.addWhiteHost("ms.test.example", AppStart.promise(result));

        assertEquals("s1", sent("http://ms.test.example/app/time", "x-shop"));
        // A host outside the white list gets no header.
        assertNull(sent("http://bundles.example/rnx_bundle/none", "x-shop"));

        module.removeWhiteHost("ms.test.example", AppStart.promise(result));
        // Removing the host stops the header while the header itself stays set.
        assertNull(sent("http://ms.test.example/app/time", "x-shop"));

        // An empty map and an empty name list both reject with 1001.
        module.addHeaders(Arguments.createMap(), AppStart.promise(result));
        assertEquals("reject 1001 headers is empty", result[0]);
        module.removeHeaders(Arguments.createArray(), AppStart.promise(result));
        assertEquals("reject 1001 names is empty", result[0]);
    }

    private static String sent(String url, String header) throws Exception {
        try (Response response = OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // networkResponse's request is the one actually sent after interceptors, not the
            // request built here.
            return response.networkResponse().request().header(header);
        }
    }
}
