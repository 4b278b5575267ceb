package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.shadows.ShadowPageWebView;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.views.hywebview.HyWebView;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

/** Which URLs the web views' clients take over: the requests FenlatixWebViewClient fetches itself, the navigations HyWebView keeps from the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebUrlRulesTest {

    @Test
    public void onlyHttpGetsAreFetchedByTheClient() throws Exception {
        BackendServer.start(0);
        FenlatixWebViewClient client = new FenlatixWebViewClient();
        WebView view = new WebView(RuntimeEnvironment.getApplication());

        // Only http GETs are fetched by the client. A missing page still comes back as a 404
        // response.
        WebResourceResponse page = client.shouldInterceptRequest(view, request("http://m.brandone.example/hybrid/index.html", "GET"));
        assertEquals(200, page.getStatusCode());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Store orders</title>"));
        assertEquals(404, client.shouldInterceptRequest(view, request("http://m.brandone.example/hybrid/none.html", "GET")).getStatusCode());
        // A null result leaves the request to the WebView itself: POSTs and non-http URLs.
        assertNull(client.shouldInterceptRequest(view, request("http://m.brandone.example/hybrid/form.html", "POST")));
        assertNull(client.shouldInterceptRequest(view, request("file:///sdcard/page.html", "GET")));
    }

    @Test
    public void hybridPageKeepsOnlyNetworkUrls() throws Exception {
        ApplicationUtil.init(RuntimeEnvironment.getApplication()); // as the app's start does
        HyWebView view = new HyWebView(new ReactApplicationContext(RuntimeEnvironment.getApplication(), "test"));
        ShadowPageWebView page = Shadow.extract(view);

        // navigate returns true when the client keeps the URL from the engine. https stays in the
        // web view, while geo: goes to another app as ACTION_VIEW.
        assertFalse(page.navigate("https://m.brandone.example/hybrid/form.html"));
        assertTrue(page.navigate("geo:31.2,121.4"));
        Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " geo:31.2,121.4", other.getAction() + " " + other.getData());
    }

    /**
     * A request stub in which only the URL and method vary: main frame, no redirect, no gesture,
     * no headers.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
