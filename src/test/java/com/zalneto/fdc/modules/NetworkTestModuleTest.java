package com.zalneto.fdc.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A diagnostic request answers the response with its timing trace, or the failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTestModuleTest {

    @Test
    public void requestAnswersResponseWithTimingTrace() throws Exception {
        AppStart.sdk();
        NetworkTestModule module = new NetworkTestModule(null);

        ReadableMap ok = send(module, "http://ms.test.example/app/time", headers("Content-Type", "text/plain"));
        assertEquals(200, ok.getInt("code"));
        // The body is the server time, a positive number.
        assertTrue(Long.parseLong(ok.getString("responseString")) > 0);
        ReadableMap trace = ok.getMap("process");
        assertEquals("http://ms.test.example/app/time", trace.getString("url"));
        assertTrue(trace.hasKey("callStart") && trace.hasKey("connectStart") && trace.hasKey("responseBodyEnd"));

        // Nothing listens on localhost:1, so the connection fails. The answer is code -1, and the
        // trace holds connectFailed.
        ReadableMap refused = send(module, "http://localhost:1/", headers("Content-Type", "text/plain"));
        assertEquals(-1, refused.getInt("code"));
        assertTrue(refused.getMap("process").hasKey("connectFailed"));

        // Without a Content-Type header the promise rejects with 1001, and the result is that
        // reject line.
        assertEquals("reject 1001 no content-type", send(module, "http://ms.test.example/app/time", headers("Accept", "*/*")));
    }

    private static WritableArray headers(String name, String value) {
        WritableArray pair = Arguments.createArray();
        pair.pushString(name);
        pair.pushString(value);
        WritableArray headers = Arguments.createArray();
        headers.pushArray(pair);
        return headers;
    }

    @SuppressWarnings("unchecked")
    private static <T> T send(NetworkTestModule module, String url, WritableArray headers) throws Exception {
        Object[] result = new Object[1];
        module.sendRequest(url, "GET", headers, "", AppStart.promise(result));
        // This waits up to 100 × 50 ms, about 5 s, and gives null if the promise never settled.
        for (int i = 0; i < 100 && result[0] == null; i++) Thread.sleep(50);
        return (T) result[0];
    }
}
