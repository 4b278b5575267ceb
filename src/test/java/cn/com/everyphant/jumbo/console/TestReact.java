package cn.com.everyphant.jumbo.console;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.tool.RNVersion;
import com.obdetro.tool.VersionHolder;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * For plain Robolectric tests: a React context (RN63) of the given packages, as the app adds them,
 * an activity whose content is the root JS renders into, and the JS calls the native side makes.
 */
public final class TestReact {
    public final ReactContext context;
    public final Activity activity;
    public final FrameLayout root;
    /** The JS calls since the start, as "Module.method [args]". */
    public final List<String> jsCalls = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public TestReact(ReactPackage... packages) throws Exception {
        // the project's version lookup (packages ask it) without its logging, which needs the whole app
        Field versions = VersionHolder.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("test", RNVersion.Version.RN63);
        JsOutput.jsSide = (module, method, args) -> jsCalls.add(module + "." + method + " " + JsOutput.json(args));
        com.facebook.react.ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setProjectId("test")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        delegate.loadScriptFromString("/* bundle */", "test.bundle", false);
                        return "test.bundle";
                    }
                });
        for (ReactPackage reactPackage : packages) builder.addPackage(reactPackage);
        ReactInstanceManager manager = builder.build();
        manager.createReactContextInBackground();
        ShadowLooper.idleMainLooper();
        context = manager.getCurrentReactContext();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /** Renders a view of that manager with the props (JSON) into the root, as JS does. */
    public View view(String manager, String props) throws Exception {
        return view(manager, props, root);
    }

    public View view(String manager, String props, ViewGroup parent) throws Exception {
        View view = context.getNativeModule(UIManagerModule.class).createViewForConsole(manager, JsSide.toMap(new JSONObject(props)), parent);
        settle();
        return view;
    }

    /** A finger dragging from the middle of the view, as the console's swipe. */
    public void swipe(View view, float dx, float dy) {
        ViewCommands.swipe(activity, view, dx, dy);
        settle();
    }

    public void settle() {
        ShadowLooper.idleMainLooper();
    }
}
