package cn.com.everyphant.jumbo.console;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.react.uimanager.UIManagerModule;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/** The console's JavaScript side (modules, call, view, broadcast), over the React Native stand-in. */
final class JsSide {
    private JsSide() {}

    /**
     * The first word is parts[0] and the trimmed remainder is rest; a blank arg gives parts[0] "".
     * Returns false for commands it does not know.
     */
    static boolean handle(String cmd, String arg, Activity current) throws Exception {
        String[] parts = arg.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (cmd) {
            case "modules":
                modules(manager());
                return true;
            case "call": {
                // The method is what follows the last dot, so "RNXBridge.sendBroadcast" calls
                // sendBroadcast on RNXBridge. A missing or leading dot is rejected.
                int dot = parts[0].lastIndexOf('.');
                if (dot <= 0) throw new IllegalArgumentException("usage: call Module.method [json args]");
                call(context(manager()), parts[0].substring(0, dot), parts[0].substring(dot + 1), rest);
                return true;
            }
            case "view": {
                // "... in TAG": a child of the React view with that tag, else one of the root
                int in = rest.lastIndexOf(" in ");
                // "view RCTView {...} in 12" puts the view into tag 12 with the JSON before " in
                // ". If the text after " in " is not all digits, the whole rest is the JSON.
                Integer parent = in >= 0 && rest.substring(in + 4).trim().matches("\\d+") ? Integer.valueOf(rest.substring(in + 4).trim()) : null;
                view(manager(), current, parts[0], parent == null ? rest : rest.substring(0, in).trim(), parent);
                return true;
            }
            case "broadcast":
                broadcast(current, parts[0], rest);
                return true;
            case "js-answer":
                // An empty answer is stored as {}, so the reply's _data_ is always valid JSON.
                answers.put(parts[0], rest.isEmpty() ? "{}" : rest);
                System.out.println("js answers " + parts[0] + " with " + answers.get(parts[0]));
                return true;
            default:
                return false;
        }
    }

    /** The resumed instance manager with a context, else the newest one with a context. */
    static ReactInstanceManager manager() {
        // A manager without a context is skipped. Among the rest, a resumed one is never replaced
        // by one that is not resumed, and later managers replace earlier ones of the same kind.
        // With [A resumed, B paused, C resumed], C is chosen.
        ReactInstanceManager found = null;
        for (ReactInstanceManager m : ReactInstanceManager.getCreatedInstanceManagers()) {
            if (m.getCurrentReactContext() == null) continue;
            if (found == null || m.getLifecycleState() == LifecycleState.RESUMED
                    || found.getLifecycleState() != LifecycleState.RESUMED) {
                found = m;
            }
        }
        if (found == null) throw new IllegalStateException("no React context is running yet");
        return found;
    }

    private static ReactContext context(ReactInstanceManager m) {
        return m.getCurrentReactContext();
    }

    private static boolean isViewManager(Object module) {
        // Matched by class-name ending through the whole superclass chain, so subclasses from any
        // package prefix count.
        for (Class<?> c = module.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().endsWith(".uimanager.ViewManager")) return true;
        }
        return false;
    }

    private static void modules(ReactInstanceManager m) {
        ReactContext ctx = context(m);
        System.out.println("project " + m.getProjectId() + " (bundle " + ctx.getCatalystInstance().getSourceURL() + ")");
        List<String> managers = new ArrayList<>();
        for (NativeModule module : ctx.getCatalystInstance().getNativeModules()) {
            if (isViewManager(module)) {
                managers.add(module.getName());
            } else {
                System.out.println("module " + module.getName() + " " + module.getClass().getName());
            }
        }
        // View managers can only be listed when a UIManagerModule is registered. They are merged
        // with those already found among the native modules, without repeats.
        if (ctx.getNativeModule(UIManagerModule.class) != null) {
            for (NativeModule vm : m.getOrCreateViewManagers((ReactApplicationContext) ctx)) {
                if (!managers.contains(vm.getName())) managers.add(vm.getName());
            }
        }
        for (String name : managers) System.out.println("view-manager " + name);
    }

    private static void call(ReactContext ctx, String moduleName, String methodName, String json) throws Exception {
        NativeModule module = ctx.getCatalystInstance().getNativeModule(moduleName);
        if (module == null) throw new IllegalArgumentException("no native module " + moduleName);
        if (methodName.equals("getConstants")) {
            // what JS reads as the module's constants
            System.out.println("constants " + JsOutput.json(((BaseJavaModule) module).getConstants()));
            return;
        }
        Method method = null;
        for (Method m : module.getClass().getMethods()) if (m.getName().equals(methodName)) method = m;
        // JS's Date.now() (e.g. RNXTiming.createTimer's jsSchedulingTime) is the time of the call
        json = json.replace("Date.now()", String.valueOf(System.currentTimeMillis()));
        Object result = new JavaModuleWrapper(module).invoke(methodName, toArray(new JSONArray(json.isEmpty() ? "[]" : json)));
        // A return value is printed only for a non-void method of that name; void calls print
        // nothing.
        if (method != null && method.getReturnType() != void.class) System.out.println("return " + JsOutput.json(result));
    }

    static View view(ReactInstanceManager m, Activity current, String managerName, String json, Integer parent) throws Exception {
        // Order of choice: the view with the given tag, then the first React root in the current
        // window, then the newest attached root.
        ViewGroup root = parent != null ? (ViewGroup) uiManagerCall(m, "resolveView", new Class<?>[]{int.class}, parent)
                : findRoot(current.getWindow().getDecorView());
        if (root == null) {
            List<ReactRoot> roots = m.getAttachedRootViews();
            if (roots.isEmpty()) throw new IllegalStateException("no React root view");
            root = roots.get(roots.size() - 1).getRootViewGroup();
        }
        View v = createView(m, managerName, toMap(new JSONObject(json.isEmpty() ? "{}" : json)), root);
        System.out.println("view " + managerName + " tag=" + v.getId() + " " + v.getClass().getName() + " in " + (parent != null ? "" : "root ") + root.getId());
        return v;
    }

    /** The splash views the app's JS rendered, by tag, with their instance manager. */
    private static final Map<Integer, ReactInstanceManager> splashViews = new HashMap<>();

    /** What the console's JS answers to native requests (RnxBridgeManager.sendRequest), by key. */
    private static final Map<String, String> answers = new java.util.concurrent.ConcurrentHashMap<>();

    /** The JS calls of this run, as "Module.method [args]". */
    static final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Answers the JS calls that the app's JavaScript answers by itself. */
    static void install() {
        // Posted work runs on the main looper after the current JS call returns, not inside it.
        Handler main = new Handler(Looper.getMainLooper());
        JsOutput.jsSide = (module, method, args) -> {
            // Every call is recorded before any answer is made, so tests can search the full list.
            calls.add(module + "." + method + " " + JsOutput.json(args));
            if (module.equals("AppRegistry") && method.equals("runApplication")) {
                int rootTag = ((ReadableMap) args[1]).getInt("rootTag");
                main.post(() -> render(rootTag));
            } else if (method.equals("emit") && "rnx_internal_bridge_broadcast".equals(args[0])
                    && ((ReadableMap) args[1]).hasKey("_is_request_") && answers.containsKey(((ReadableMap) args[1]).getString("_key_"))) {
                // a native request the JS answers: the reply goes back through RNXBridge to "native"
                ReadableMap request = (ReadableMap) args[1];
                // The callback id is quoted as a JSON string, while the stored answer is inserted
                // raw. An answer that is not valid JSON breaks the reply.
                String reply = "[[\"native\"],{\"_is_response_\":true,\"_callback_id_\":" + JSONObject.quote(request.getString("_callback_id_"))
                        + ",\"_data_\":" + answers.get(request.getString("_key_")) + "}]";
                main.post(() -> {
                    try {
                        call(context(manager()), "RNXBridge", "sendBroadcast", reply);
                    } catch (Exception e) {
                        System.out.println("error: " + e);
                    }
                });
            } else if (module.equals("RCTEventEmitter") && "topChange".equals(args[1])) {
                // RNXSplashView's change event: the native splash now lies in it; JS unmounts it
                main.post(() -> {
                    // Removing the entry makes a repeated change event for the same tag do
                    // nothing.
                    ReactInstanceManager m = splashViews.remove((Integer) args[0]);
                    if (m != null) uiManagerCall(m, "removeViewForConsole", new Class<?>[]{int.class}, args[0]);
                });
            }
        };
    }

    /**
     * The app's JS on runApplication: renders its top view, an RCTView, into the root with that tag,
     * and in it the RNXSplashView that takes over the native splash.
     */
    private static void render(int rootTag) {
        // Only a root with that tag that is still empty is rendered into, so a repeated
        // runApplication adds nothing.
        for (ReactInstanceManager m : ReactInstanceManager.getCreatedInstanceManagers()) {
            if (m.getCurrentReactContext() == null) continue;
            for (ReactRoot root : m.getAttachedRootViews()) {
                ViewGroup g = root.getRootViewGroup();
                if (g.getId() == rootTag && g.getChildCount() == 0) {
                    ViewGroup top = (ViewGroup) createView(m, "RCTView", Arguments.createMap(), g);
                    splashViews.put(createView(m, "RNXSplashView", Arguments.createMap(), top).getId(), m);
                }
            }
        }
    }

    private static View createView(ReactInstanceManager m, String managerName, ReadableMap props, ViewGroup root) {
        return (View) uiManagerCall(m, "createViewForConsole",
                new Class<?>[]{String.class, ReadableMap.class, ViewGroup.class}, managerName, props, root);
    }

    /** Calls a console method of the context's UIManager (RN63's or RN30's). */
    private static Object uiManagerCall(ReactInstanceManager m, String name, Class<?>[] types, Object... args) {
        // The first native module with a public method of this name and exactly these parameter
        // types is called. A runtime exception thrown inside it surfaces unwrapped; other causes
        // are wrapped.
        for (NativeModule module : context(m).getCatalystInstance().getNativeModules()) {
            Method method;
            try {
                method = module.getClass().getMethod(name, types);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                return method.invoke(module, args);
            } catch (ReflectiveOperationException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e);
            }
        }
        throw new IllegalStateException("no UIManager registered");
    }

    private static ViewGroup findRoot(View v) {
        // Depth-first in child order: the first React root found wins. Null if the tree has none.
        if (v instanceof ReactRoot) return ((ReactRoot) v).getRootViewGroup();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewGroup r = findRoot(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void broadcast(Activity current, String action, String json) throws Exception {
        Intent intent = new Intent(action);
        JSONObject extras = new JSONObject(json.isEmpty() ? "{}" : json);
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = extras.get(key);
            // Integer is tested before Long and Number: 5 becomes an int extra, 5000000000 a long,
            // 1.5 a double. A JSON null becomes a null String extra, an object a Bundle, an array
            // a String[].
            if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Long) intent.putExtra(key, (Long) v);
            else if (v instanceof Number) intent.putExtra(key, ((Number) v).doubleValue());
            else if (v instanceof JSONObject) intent.putExtra(key, Arguments.toBundle(toMap((JSONObject) v)));
            else if (v instanceof JSONArray) intent.putExtra(key, toStrings((JSONArray) v));
            else if (v == JSONObject.NULL) intent.putExtra(key, (String) null);
            else intent.putExtra(key, v.toString());
        }
        System.out.println("broadcast " + action + " " + extras);
        // ordered, so what the receivers answer (setResult) is printed
        current.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                System.out.println("broadcast result " + getResultCode() + " " + getResultData());
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    /** A string array extra (am broadcast --esa), e.g. serverEnv's kvs. */
    private static String[] toStrings(JSONArray a) throws Exception {
        String[] strings = new String[a.length()];
        for (int i = 0; i < a.length(); i++) strings[i] = a.getString(i);
        return strings;
    }

    /**
     * Every number becomes a double, as JS numbers are; JSON null becomes a map null. Nested
     * objects and arrays convert recursively.
     */
    static WritableMap toMap(JSONObject o) throws Exception {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            if (v == JSONObject.NULL) map.putNull(k);
            else if (v instanceof Boolean) map.putBoolean(k, (Boolean) v);
            else if (v instanceof Number) map.putDouble(k, ((Number) v).doubleValue());
            else if (v instanceof JSONObject) map.putMap(k, toMap((JSONObject) v));
            else if (v instanceof JSONArray) map.putArray(k, toArray((JSONArray) v));
            else map.putString(k, v.toString());
        }
        return map;
    }

    /**
     * Same conversion rules as toMap, element by element in order.
     */
    private static WritableArray toArray(JSONArray a) throws Exception {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < a.length(); i++) {
            Object v = a.get(i);
            if (v == JSONObject.NULL) array.pushNull();
            else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
            else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
            else if (v instanceof JSONObject) array.pushMap(toMap((JSONObject) v));
            else if (v instanceof JSONArray) array.pushArray(toArray((JSONArray) v));
            else array.pushString(v.toString());
        }
        return array;
    }
}
