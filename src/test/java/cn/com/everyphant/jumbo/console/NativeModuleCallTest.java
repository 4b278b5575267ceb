package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.modules.clip.WClipboardModule;
import com.obdetro.tool.RNVersion;
import com.obdetro.tool.VersionHolder;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A JS call through the React Native stand-in reaches the app's clipboard module and its promise result comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeModuleCallTest {

    @Test
    @SuppressWarnings("unchecked")
    public void clipboardCopyThenPasteResolves() throws Exception {
        // The project's version lookup (the fork's core-package hook asks it) without its logging, which needs the whole app.
        Field versions = VersionHolder.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("test", RNVersion.Version.RN63);
        ReactInstanceManager manager = ReactInstanceManager.builder()
                .setProjectId("test")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        delegate.loadScriptFromString("/* bundle */", "test.bundle", false);
                        return "test.bundle";
                    }
                })
                .addPackage(new ReactPackage() {
                    @Override
                    public List<NativeModule> createNativeModules(ReactApplicationContext ctx) {
                        return Collections.<NativeModule>singletonList(new WClipboardModule(ctx));
                    }

                    @Override
                    public List<ViewManager> createViewManagers(ReactApplicationContext ctx) {
                        return Collections.emptyList();
                    }
                })
                .build();
        manager.createReactContextInBackground();
        ShadowLooper.idleMainLooper();
        NativeModule clipboard = manager.getCurrentReactContext().getCatalystInstance().getNativeModule("RNXClipboardManager");

        WritableMap item = Arguments.createMap();
        item.putString("text", "hello");
        WritableArray items = Arguments.createArray();
        items.pushMap(item);
        WritableArray types = Arguments.createArray();
        types.pushString("text/plain");
        WritableMap clip = Arguments.createMap();
        clip.putArray("types", types);
        clip.putArray("items", items);
        WritableArray copyArgs = Arguments.createArray();
        copyArgs.pushMap(clip);
        new JavaModuleWrapper(clipboard).invoke("copy", copyArgs);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new JavaModuleWrapper(clipboard).invoke("paste", Arguments.createArray());
        } finally {
            System.setOut(out);
        }
        String line = printed.toString("UTF-8");
        assertTrue(line, line.startsWith("resolve {\"types\":[\"text/plain\"],\"items\":[{\"text\":\"hello\"}]}"));
    }
}
