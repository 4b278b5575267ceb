package cn.com.everyphant.jumbo.console;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * For tests without the whole app: one RN63 React context holding the modules and view managers
 * of the app's packages given, resumed in an activity whose content is a React root; what goes to
 * JS is kept as "Module.method [args]".
 */
public final class PackageHost {
    public final ReactContext context;
    public final Activity activity;
    public final FrameLayout root;
    public final List<String> jsCalls = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public PackageHost(ReactPackage... packages) throws Exception {
        // Initialised before the builder, so package code that goes through ApplicationUtil during
        // build() and context creation finds the test application.
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
        // the project's version lookup (the fork's core-package hook asks it) without its logging, which needs the whole app
        Field versions = VersionHolder.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Map<String, RNVersion.Version>) versions.get(RNVersion.getVersionHolder())).put("test", RNVersion.Version.RN63);
        // Set before the context exists, so calls made during its creation are kept too. jsSide is
        // static, so the last host built receives every call. jsCalls is copy-on-write because
        // calls may arrive from other threads while await iterates it.
        JsOutput.jsSide = (module, method, args) -> jsCalls.add(module + "." + method + " " + JsOutput.json(args));
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setProjectId("test")
                .setApplication(RuntimeEnvironment.getApplication())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(JSBundleLoaderDelegate delegate) {
                        // The script is a lone comment, so no JS code runs, and only what native
                        // code sends reaches jsCalls.
                        delegate.loadScriptFromString("/* bundle */", "test.bundle", false);
                        return "test.bundle";
                    }
                });
        for (ReactPackage p : packages) builder.addPackage(p);
        ReactInstanceManager manager = builder.build();
        manager.createReactContextInBackground();
        // Context creation finishes through the main looper; without this idle,
        // getCurrentReactContext() may still be null.
        ShadowLooper.idleMainLooper();
        context = manager.getCurrentReactContext();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Gives modules a current activity; the idle after it lets resume listeners run before the
        // constructor returns.
        context.onHostResume(activity);
        ShadowLooper.idleMainLooper();
    }

    /** Renders a view of that manager with the props (JSON) into the root, as JS does. */
    public View view(String manager, String props) throws Exception {
        return view(manager, props, root);
    }

    public View view(String manager, String props, ViewGroup parent) throws Exception {
        // Props go from JSON to the map the UI manager takes; settle() lets posted layout and
        // updates run before the view is returned.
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

    /** The native module registered under that JS name. */
    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        // Unchecked: a wrong T fails only where the caller uses the result, with
        // ClassCastException.
        return (T) context.getCatalystInstance().getNativeModule(name);
    }

    /**
     * Runs the work on the native-modules thread, where React Native calls @ReactMethods, and waits
     * for it and everything queued there before it.
     */
    public static void onNativeModulesThread(ReactContext context, Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        context.runOnNativeModulesQueueThread(() -> {
            try {
                work.run();
            } finally {
                done.countDown();
            }
        });
        // The await result is ignored. After 5 s this returns even if the work has not run or is
        // still running, and an exception thrown by the work stays on that thread.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for at most the given real time; whether it held. */
    public static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        // With ms <= 0 the condition is never tested and false is returned. Sleeping 10 ms of real
        // time between rounds lets other threads post to the looper.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Runs the main looper until a JS call matches, for at most the given real time; null if none did. */
    public String await(Predicate<String> match, long ms) throws InterruptedException {
        String[] found = new String[1];
        until(() -> {
            for (String call : jsCalls) {
                // Keeps the first match in list order; later matches are ignored.
                if (found[0] == null && match.test(call)) found[0] = call;
            }
            return found[0] != null;
        }, ms);
        return found[0];
    }
}
