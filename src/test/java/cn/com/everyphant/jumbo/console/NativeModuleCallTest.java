package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obdetro.react.modules.qrcode.BarcodeGenManager;
import com.obdetro.react.modules.clip.WClipboardModule;
import com.obdetro.tool.RNVersion;
import com.obdetro.tool.VersionHolder;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** JS calls through the React Native stand-in reach the app's own module and view manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeModuleCallTest {

    /**
     * Starts a React instance whose one package holds the given module and view manager. Either
     * may be null to leave it out. Returns the context once the main looper has run the start-up
     * work.
     */
    @SuppressWarnings("unchecked")
    static ReactContext start(final Function<ReactApplicationContext, NativeModule> module, final ViewManager viewManager) throws Exception {
        // The project's version lookup (the fork's core-package hook asks it) without its logging, which needs the whole app.
        Field versions = VersionHolder.class.getDeclaredField("versions");
        // The field is private. The "test" entry must match the project id passed to setProjectId
        // below.
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("test", RNVersion.Version.RN63);
        ReactInstanceManager manager = ReactInstanceManager.builder()
                .setProjectId("test")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        // The bundle is only a comment, so no JS runs. The tests call the native
                        // side directly, as the bridge would.
                        delegate.loadScriptFromString("/* bundle */", "test.bundle", false);
                        return "test.bundle";
                    }
                })
                .addPackage(new ReactPackage() {
                    @Override
                    public List<NativeModule> createNativeModules(ReactApplicationContext ctx) {
                        return module == null ? Collections.<NativeModule>emptyList() : Collections.singletonList(module.apply(ctx));
                    }

                    @Override
                    public List<ViewManager> createViewManagers(ReactApplicationContext ctx) {
                        return viewManager == null ? Collections.<ViewManager>emptyList() : Collections.singletonList(viewManager);
                    }
                })
                .build();
        manager.createReactContextInBackground();
        // Running the queued main-looper work here lets the context be created before it is read.
        // Without it, getCurrentReactContext may still be null.
        ShadowLooper.idleMainLooper();
        return manager.getCurrentReactContext();
    }

    @Test
    public void clipboardCopyPasteAndClear() throws Exception {
        NativeModule clipboard = start(WClipboardModule::new, null)
                .getCatalystInstance().getNativeModule("RNXClipboardManager");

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
        // JavaModuleWrapper.invoke takes the method name and a native array of arguments, as a JS
        // call arrives over the bridge.
        new JavaModuleWrapper(clipboard).invoke("copy", copyArgs);

        String pasted = paste(clipboard);
        // startsWith, because the printed line ends with more than the resolved value, such as the
        // newline println adds.
        assertTrue(pasted, pasted.startsWith("resolve {\"types\":[\"text/plain\"],\"items\":[{\"text\":\"hello\"}]}"));
        new JavaModuleWrapper(clipboard).invoke("clear", Arguments.createArray());
        pasted = paste(clipboard);
        // After clear, the clip keeps its type but its text is the empty string.
        assertTrue(pasted, pasted.startsWith("resolve {\"types\":[\"text/plain\"],\"items\":[{\"text\":\"\"}]}"));
    }

    /** What JS gets from paste, as the console prints it. */
    private static String paste(NativeModule clipboard) throws Exception {
        // The promise's outcome reaches only standard output, so stdout is captured around the
        // call.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush, and UTF-8 to match the decoding below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new JavaModuleWrapper(clipboard).invoke("paste", Arguments.createArray());
        } finally {
            // Restored in finally, so an exception from invoke does not leave stdout captured for
            // later tests.
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    /** The props JS sets on RNXBarCodeView reach the project's view manager, and the view shows that code. */
    @Test
    public void barcodeViewPropsRenderTheCode() throws Exception {
        ReactContext context = start(null, new BarcodeGenManager());
        WritableMap props = Arguments.createMap();
        props.putString("codeContent", "jumbo-0042");
        props.putDouble("width", 200);
        props.putDouble("height", 200);
        FrameLayout root = new FrameLayout(context);
        ImageView view = (ImageView) context.getNativeModule(UIManagerModule.class).createViewForConsole("RNXBarCodeView", props, root);
        // The code image is set asynchronously. This polls at most 200 times with about 10 ms
        // between, roughly 2 s. If no drawable arrives by then, the cast below fails.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The pixels are read in rows so ZXing can decode the rendered image back to its text.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("jumbo-0042", new QRCodeReader().decode(image).getText());
    }
}
