package cn.com.everyphant.jumbo.console;

import android.view.View;
import android.view.ViewGroup;
import cn.com.everyphant.jumbo.backend.BackendServer;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import java.nio.file.Files;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/**
 * The start for tests, as the console makes it: the backend stand-in, the console's JS side, the
 * manifest application, the launcher activity. The test class is @LazyApplication(ON), so the
 * server runs before the application is created.
 */
public final class AppStart {
    private AppStart() {}

    public static Device boot() throws Exception {
        if (System.getProperty("backend.store") == null) {
            System.setProperty("backend.store", Files.createTempDirectory("backend-store").toString());
        }
        BackendServer.start(0);
        JsSide.install();
        Device device = new Device();
        RuntimeEnvironment.getApplication();
        device.launch();
        return device;
    }

    /** The JS calls the app made since the start, as "Module.method [args]". */
    public static List<String> jsCalls() {
        return JsSide.calls;
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A promise whose settled value lands in result[0] (a rejection as "reject CODE message"). */
    public static Promise promise(Object[] result) {
        return new PromiseImpl(args -> result[0] = args.length > 0 ? args[0] : null,
                args -> result[0] = "reject " + ((ReadableMap) args[0]).getString("code") + " " + ((ReadableMap) args[0]).getString("message"));
    }
}
