package com.obdetro.react.modules.cookiemanager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cookie store as JS sets, reads and clears it, and the cookies a response sets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CookieManagerModuleTest {

    @Test
    public void cookiesSetFromJsAreReadBackPerUrlUntilCleared() throws Exception {
        AppStart.sdk();
        // Built with a null React context; the calls below must work without one.
        CookieManagerModule module = new CookieManagerModule(null);
        // Every promise writes its resolve or reject into result[0], overwriting the previous
        // answer.
        Object[] result = new Object[1];
        WritableArray cookies = Arguments.createArray();
        // One cookie addressed by domain, one by origin; both are read back under the same URL.
        cookies.pushMap(cookie("name", "sid", "value", "abc", "domain", "ms.test.example"));
        cookies.pushMap(cookie("name", "lang", "value", "zh", "origin", "http://ms.test.example/"));
        module.set(cookies, AppStart.promise(result));
        assertEquals("succ", result[0]);
        module.get("http://ms.test.example/", AppStart.promise(result));
        Map<String, Object> expected = new HashMap<>();
        expected.put("sid", "abc");
        expected.put("lang", "zh");
        assertEquals(expected, ((WritableMap) result[0]).toHashMap());

        WritableArray nameless = Arguments.createArray();
        nameless.pushMap(cookie("value", "x", "domain", "a.example"));
        module.set(nameless, AppStart.promise(result));
        // A cookie without a name is refused with 1001.
        assertEquals("reject 1001 domain and origin or name not set", result[0]);

        module.clearAll(AppStart.promise(result));
        module.get("http://ms.test.example/", AppStart.promise(result));
        // After clearAll the same URL yields an empty map.
        assertEquals(Collections.emptyMap(), ((WritableMap) result[0]).toHashMap());

        // a response that sets no cookie, and one that isn't 2xx
        assertEquals("reject 1002 no cookies", fromResponse(module, "http://ms.test.example/app/time"));
        // A response that isn't 2xx rejects with its status code and reason.
        assertEquals("reject 404 Not Found", fromResponse(module, "http://bundles.example/rnx_bundle/none"));
    }

    private static WritableMap cookie(String... keyValues) {
        WritableMap map = Arguments.createMap();
        // Arguments go in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) map.putString(keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static Object fromResponse(CookieManagerModule module, String url) throws Exception {
        Object[] result = new Object[1];
        module.getFromResponse(url, AppStart.promise(result));
        // getFromResponse answers asynchronously; waits up to 100 × 50 ms = 5 s and returns null
        // if nothing came.
        for (int i = 0; i < 100 && result[0] == null; i++) Thread.sleep(50);
        return result[0];
    }
}
