package com.evsafen.backendgray;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.AppConfig;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import java.util.Arrays;
import java.util.List;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gray headers the backend answers go on the shared client's next requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendGrayTest {

    @Test
    public void grayHeadersFromTheServerGoOnTheNextRequests() throws Exception {
        AppStart.sdk();
        new BackendGrayManager().start();
        List<String> sent = sentGrayHeaders();
        // This polls up to 100 times 100 ms, 10 s in all.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(100); // the first poll is 1 s after start
            sent = sentGrayHeaders();
        }
        // There is one header, added to the shared client by the first manager.
        assertEquals(Arrays.asList("gray-80217"), sent);

        // an app without gray rules: the answer has no data, which the code refuses; a manager of its
        // own (as after a restart) then takes the headers it cached, so both managers add the same one
        AppConfig.pid = "10000";
        new BackendGrayManager().start();
        // Two seconds cover the second manager's first poll at 1 s.
        Thread.sleep(2000);
        assertEquals(Arrays.asList("gray-80217", "gray-80217"), sentGrayHeaders());
    }

    /** The x-gray-env headers of a request of the shared client as it went out. */
    private static List<String> sentGrayHeaders() throws Exception {
        try (Response response = OkHttpClientProvider.getClient()
                .newCall(new Request.Builder().url("http://ms.test.example/app/time").build()).execute()) {
            // The network response's request carries the headers as they actually went out,
            // including those added by interceptors.
            return response.networkResponse().request().headers("x-gray-env");
        }
    }
}
