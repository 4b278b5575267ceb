package com.obdetro.react.views.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.shadows.ShadowPageWebView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A page served by the backend loads in RNXWebView; a bridge call from the page reaches JS and JS's answer goes back to the page; the ready and injected scripts reach the page whole; a page of a host outside the white list reaches no handler. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HybridWebViewAppTest {

    @Test
    public void pageCallReachesJsAndTheAnswerGoesBack() throws Exception {
        Device device = AppStart.boot();
        ViewGroup frame = (ViewGroup) AppStart.view(device, "RNXWebView",
                "{\"source\":{\"uri\":\"http://m.brandone.example/hybrid/index.html\"},\"registerHandlerNames\":[\"getUser\"]}");
        int tag = frame.getId();
        HyWebView webView = (HyWebView) frame.getChildAt(0);
        assertTrue(AppStart.jsCalls().toString(), AppStart.jsCalls().stream().anyMatch(call -> call.startsWith(
                "RCTEventEmitter.receiveEvent [" + tag + ",\"topLoadingFinish\",") && call.contains("\"title\":\"Store orders\"")));

        ShadowPageWebView page = Shadow.extract(webView);
        assertTrue(page.getLastEvaluatedJavascript(), // the ready script, whole
                page.getLastEvaluatedJavascript().endsWith("==='http://m.brandone.example/hybrid/index.html')})();"));
        page.callInterface("WebViewJavascriptBridge", "_js2android", "{\"handlerName\":\"getUser\",\"callbackId\":\"cb1\",\"data\":{\"id\":7}}");
        device.settle();
        assertTrue(AppStart.jsCalls().contains("RCTEventEmitter.receiveEvent [" + tag
                + ",\"topMessage\",{\"handlerName\":\"getUser\",\"data\":\"{\\\"id\\\":7}\",\"callbackId\":\"cb1\"}]"));

        WritableMap data = Arguments.createMap();
        data.putString("name", "Li");
        WritableMap result = Arguments.createMap();
        result.putMap("data", data);
        HyWebViewManager manager = (HyWebViewManager) webView.getReactContext().getCatalystInstance().getNativeModule("RNXWebView");
        manager.callback(tag, "cb1", result);
        device.settle();
        assertEquals("WebViewJavascriptBridge._android2js('{\"responseData\":{\"ret\":true,\"data\":{\"name\":\"Li\"}},\"responseId\":\"cb1\"}')",
                page.getLastEvaluatedJavascript());

        // a page of a host outside the white list reaches no handler, through the object or the prompt
        manager.setInjectedJavaScript(frame, "window.shopId=7");
        page.navigate("http://m.other.example/hybrid/index.html");
        device.settle();
        assertEquals("(function() {\nwindow.shopId=7;\n})();", page.getLastEvaluatedJavascript());
        page.callInterface("WebViewJavascriptBridge", "_js2android", "{\"handlerName\":\"getUser\",\"callbackId\":\"cb2\",\"data\":{\"id\":8}}");
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver"); // the engine's side of a prompt
        JsPromptResult prompt = ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(receiver,
                Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (p, m, a) -> null)));
        page.getWebChromeClient().onJsPrompt(webView, webView.getUrl(),
                "{\"handlerName\":\"getUser\",\"callbackId\":\"cb3\",\"data\":{\"id\":9}}", "__bridge__", prompt);
        device.settle();
        assertFalse(AppStart.jsCalls().toString(), AppStart.jsCalls().stream().anyMatch(call -> call.contains("\"callbackId\":\"cb2\"")));
        assertFalse(AppStart.jsCalls().toString(), AppStart.jsCalls().stream().anyMatch(call -> call.contains("\"callbackId\":\"cb3\"")));
    }
}
