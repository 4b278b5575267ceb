package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** JS engines are cached ahead of their pages, listed, and ended from JS. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class JsEngineAppTest {

    @Test
    public void cachedEnginesAreListedAndKilled() throws Exception {
        Device device = AppStart.boot();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        JSEngineManager engines = (JSEngineManager) js.getNativeModule("JSEngineManager");
        VCManager pages = (VCManager) js.getNativeModule("RNXViewControllerManager");
        Object[] result = new Object[1];

        engines.getLiveJSEngines(AppStart.promise(result));
        // At boot only the main project's engine runs.
        assertEquals("[blibee-jumbo]", ((ReadableArray) result[0]).toArrayList().toString());

        pages.cacheJSEngine("blibee-legacy", AppStart.promise(result));
        // Caching runs on the main thread; the answer is read only after it settles.
        device.settle();
        // Sorted by TreeMap for a stable string; the numeric code comes back as the double 0.0.
        assertEquals("{code=0.0, message=cached, projectId=blibee-legacy}", new java.util.TreeMap<>(((ReadableMap) result[0]).toHashMap()).toString());
        engines.getLiveJSEngines(AppStart.promise(result));
        assertEquals("[blibee-jumbo, blibee-legacy]", ((ReadableArray) result[0]).toArrayList().toString());

        engines.killJSEngine("blibee-legacy", AppStart.promise(result));
        device.settle();
        // Answers succ once the kill has run.
        assertEquals("succ", result[0]);
        engines.getLiveJSEngines(AppStart.promise(result));
        assertEquals("[blibee-jumbo]", ((ReadableArray) result[0]).toArrayList().toString());
        // an engine that is gone: the request is still only posted
        engines.killJSEngine("blibee-legacy", AppStart.promise(result));
        assertEquals("succ", result[0]);
    }
}
