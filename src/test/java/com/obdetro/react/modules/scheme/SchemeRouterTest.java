package com.obdetro.react.modules.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.obdetro.react.init.RNXGlobalConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * SchemeRouter on its own: registered routes, the 404 answer, the rules of the page route, the
 * WebView and fallback paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchemeRouterTest {
    /**
     * One {status, data} entry per answer, in call order.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final SchemeRouter.ResultCallback recorder = new SchemeRouter.ResultCallback() {
        @Override
        public void onResult(int status, JSONObject data) {
            results.add(new Object[]{status, data});
        }
    };

    @Before
    public void setUp() {
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void routeGetsTheUrlWithItsQuery() {
        final List<Uri> seen = new ArrayList<>();
        SchemeRouter.register("test-app://shell_info/getToken", new SchemeRouter.SchemeCallback() {
            @Override
            public boolean handle(Uri uri, String from) {
                seen.add(uri);
                return true;
            }
        });
        assertTrue(SchemeRouter.getInstance().open("test-app://shell_info/getToken?x=1", recorder));
        assertEquals("1", seen.get(0).getQueryParameter("x"));
        // A route that handled the url reports status -1.
        assertEquals(-1, results.get(0)[0]);
    }

    @Test
    public void unknownUrlReportsNoRoute() {
        assertFalse(SchemeRouter.getInstance().open("test-app://nowhere/at/all", recorder));
        // A url no route takes reports status 0 with errorCode 404, and open answers false.
        assertEquals(0, results.get(0)[0]);
        assertEquals(404, ((JSONObject) results.get(0)[1]).optInt("errorCode"));
    }

    @Test
    public void pageRouteIsTheAppSchemesGotoWithAProject() {
        // The page route matches only this scheme with a project host and the goto path.
        RNXGlobalConfig.scheme = "test-app";
        new SchemeRouter().register();
        // Each url misses one rule: the path, the scheme, or the project host (empty).
        for (String url : new String[]{"test-app://proj/other", "other-app://proj/goto", "test-app:///goto"}) {
            assertFalse(url, SchemeRouter.getInstance().open(url, recorder));
        }
        // Each miss answers exactly once.
        assertEquals(3, results.size());
        assertEquals(404, ((JSONObject) results.get(2)[1]).optInt("errorCode"));
    }

    @Test
    public void webViewKeepsNetworkUrls() {
        // With FROM_WEBVIEW an https url is not routed; false leaves it to the WebView.
        assertFalse(SchemeRouter.getInstance().handleUrl("https://example.com/a", null, SchemeRouter.FROM_WEBVIEW));
    }

    @Test
    public void fallbackGetsUnroutedUrl() {
        final List<String> seen = new ArrayList<>();
        // The fallback gets the url no route took, and handleScheme answers true as the fallback
        // did.
        assertTrue(SchemeRouter.getInstance().handleScheme("other://host/p", new SchemeRouter.Callback() {
            @Override
            public boolean handle(Uri uri, String from) {
                seen.add(uri.getHost());
                return true;
            }
        }));
        assertEquals("host", seen.get(0));
    }

    @Test
    public void unknownCallbackIdIsIgnored() {
        // An id with no pending callback must not throw and must answer no one.
        SchemeRouter.getInstance().handleCallback("no-such-id", -1, new JSONObject());
        assertTrue(results.isEmpty());
    }
}
