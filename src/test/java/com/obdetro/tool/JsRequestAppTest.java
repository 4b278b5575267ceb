package com.obdetro.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.console.AppStart;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.NetworkingModule;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.cookiemanager.CookieManagerModule;
import java.util.List;
import okhttp3.Request;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Through JS's fetch: a request of the main project carries its gray package header, the
 * cookies JS set for that host and its ws_project_id; JS gets the status and body, or the error.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class JsRequestAppTest {

    private NetworkingModule networking;
    private int requestId;

    @Test
    public void jsRequestsCarryTheProjectsHeadersAndCookies() throws Exception {
        AppStart.serverLines();
        AppStart.boot();
        // blibee-jumbo is the main project, whose requests carry the gray header.
        ReactContext main = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        networking = (NetworkingModule) module(main, "Networking");
        CookieManagerModule cookies = (CookieManagerModule) module(main, "RNXCookieManagerAndroid");
        Object[] result = new Object[1];
        WritableMap cookie = Arguments.createMap();
        cookie.putString("name", "sid");
        cookie.putString("value", "s-1");
        cookie.putString("domain", "files.example");
        WritableArray set = Arguments.createArray();
        set.pushMap(cookie);
        cookies.set(set, AppStart.promise(result));
        assertEquals("succ", AppStart.await(result));

        // the gray data comes with the first poll, 1 s after the start
        String line = send("http://files.example/docs/notes.txt");
        // This polls up to 50 × 100 ms, about 5 s, sending again until the header shows.
        for (int i = 0; i < 50 && !line.contains("x-gray-pkg"); i++) {
            Thread.sleep(100);
            line = send("http://files.example/docs/notes.txt");
        }
        assertTrue(line, line.contains("x-gray-pkg=jumbo-gray"));
        assertTrue(line, line.contains("cookie=sid=s-1"));
        assertTrue(line, line.contains("ws_project_id=blibee-jumbo"));
        // The server answers with the data file for that path, and 7797 is its length in bytes.
        assertTrue(event("didReceiveNetworkResponse", "200,{\"Content-length\":\"7797\","));
        assertTrue(event("didReceiveNetworkData", "\"Jumbo store notes, served by the backend stand-in"));
        assertTrue(event("didCompleteNetworkResponse", "null]]"));

        // cookies go only to their own host, and none after clearAll; a project the gray data doesn't name gets no gray header
        assertFalse(send("http://bundles.example/none").contains("cookie="));
        cookies.clearAll(AppStart.promise(result));
        assertEquals("succ", AppStart.await(result));
        assertFalse(send("http://files.example/docs/notes.txt").contains("cookie="));
        Request.Builder other = new Request.Builder().url("http://files.example/");
        // false means no interceptor took the request over. They only added headers to the
        // builder.
        assertFalse(RequestInterceptors.getInstance().dispatch(() -> "blibee-store", other, null));
        assertEquals("blibee-store", other.build().header("ws_project_id"));
        assertNull(other.build().header("x-gray-pkg"));

        // an unknown host ends in JS's error event
        send("https://nohost.invalid/");
        assertTrue(event("didCompleteNetworkResponse", "\"Broken system behaviour for dns lookup of nohost.invalid\",false]]"));
    }

    private static NativeModule module(ReactContext context, String name) {
        return context.getCatalystInstance().getNativeModule(name);
    }

    /** JS's GET of that URL: waits until JS got its completion, returns the server's request line ("" if none). */
    private String send(String url) throws InterruptedException {
        List<String> lines = AppStart.serverLines();
        int before = lines.size();
        // A new id per request keeps event() from matching an earlier request's events.
        networking.sendRequest("GET", url, ++requestId, Arguments.createArray(), null, "text", false, 0, true);
        // This waits up to 1000 × 10 ms, about 10 s, for this id's completion.
        for (int i = 0; i < 1000 && !event("didCompleteNetworkResponse", ""); i++) Thread.sleep(10);
        // Only lines printed since this request are searched, newest first. The URL is matched
        // between spaces so that a shorter URL doesn't match a longer one.
        for (int i = lines.size() - 1; i >= before; i--) {
            if (lines.get(i).contains(" " + url + " ")) return lines.get(i);
        }
        return "";
    }

    /** Whether JS got that event of the last request, its arguments after the request's id starting so. */
    private boolean event(String name, String args) {
        // The id is followed by a comma, so request 1 doesn't match 12. An empty args matches any
        // event of that name.
        String start = "RCTDeviceEventEmitter.emit [\"" + name + "\",[" + requestId + "," + args;
        return AppStart.jsCalls().stream().anyMatch(call -> call.startsWith(start));
    }
}
