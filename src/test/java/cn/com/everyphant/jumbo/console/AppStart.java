package cn.com.everyphant.jumbo.console;

import android.view.View;
import android.view.ViewGroup;
import cn.com.everyphant.jumbo.backend.BackendServer;
import com.evsafen.AppConfig;
import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.evsafen.standardwormpex.annotation.AcceptPropAssigner;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import java.lang.reflect.Field;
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

    /**
     * The order matters. The backend, the JS side and the Device all exist before the lazy
     * application is created, because the app's start already talks to them.
     */
    public static Device boot() throws Exception {
        backend();
        JsSide.install();
        // before the application exists: its onCreate may already end the process
        Device device = new Device();
        // getApplication() creates the application here (LazyLoad.ON), so this is where its
        // onCreate runs.
        DeviceSide.install(RuntimeEnvironment.getApplication());
        device.launch();
        return device;
    }

    /** The backend stand-in on a free port, its store a temporary folder (once per JVM, as the proxy setting is). */
    public static void backend() throws Exception {
        // Set only once, so every test in this JVM shares one store folder, and a store given on
        // the command line is kept.
        if (System.getProperty("backend.store") == null) {
            System.setProperty("backend.store", Files.createTempDirectory("backend-store").toString());
        }
        // Port 0 lets the server take any free port.
        BackendServer.start(0);
    }

    /**
     * For tests without the whole app: the build's settings (its AcceptProp values: the beta variant,
     * pid, vid) and the app's log, set up as the app's start does (BuildFlags.init), and the backend.
     */
    public static void sdk() throws Exception {
        backend();
        AcceptPropAssigner.callAssign();
        AppConfig.init(RuntimeEnvironment.getApplication());
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
        PreferenceUtil.init(RuntimeEnvironment.getApplication());
        // Only the first set-up in a JVM initialises the log; later calls leave it as it is.
        if (!UELogHelper.isInitialized()) {
            // BLog takes one mode a process; another test of this JVM may have left it in its
            // sub-process mode (initSimple), as if it were this process
            Field simple = BLog.class.getDeclaredField("simpleInitialized");
            simple.setAccessible(true);
            simple.set(null, false);
            UELogHelper.init(RuntimeEnvironment.getApplication(), false, 10000, "http://ms.test.example/stat/app/log/v2");
        }
    }

    /**
     * Written by whichever thread prints and read by the test, so a copy-on-write list lets the
     * test iterate while lines are added.
     */
    private static final List<String> serverLines = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The backend's request lines ("server METHOD URL STATUS ...") printed since the first call. */
    public static synchronized List<String> serverLines() {
        // The tee is installed once, on the first call; "server " lines printed before that are
        // not kept. Synchronized, so two first callers can't wrap System.out twice.
        if (!(System.out instanceof LineTee)) System.setOut(new LineTee(System.out));
        return serverLines;
    }

    /** Passes System.out on and keeps its "server " lines. */
    private static final class LineTee extends java.io.PrintStream {
        private final StringBuilder line = new StringBuilder();

        LineTee(java.io.PrintStream out) {
            // Autoflush, as System.out is.
            super(out, true);
        }

        @Override
        public synchronized void write(int b) {
            // Each byte is passed on before it is looked at, so output is unchanged. Bytes are
            // taken as chars, which is enough for an ASCII prefix. A "\r\n" ending leaves a
            // trailing '\r' on the kept line.
            super.write(b);
            if (b != '\n') {
                line.append((char) b);
            } else {
                if (line.indexOf("server ") == 0) serverLines.add(line.toString());
                line.setLength(0);
            }
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) {
            // Bulk writes go byte by byte through write(int), so every line passes the same check
            // whichever write printed it.
            for (int i = 0; i < len; i++) write(buf[off + i]);
        }
    }

    /** The JS calls the app made since the start, as "Module.method [args]". */
    public static List<String> jsCalls() {
        return JsSide.calls;
    }

    /** What the console's "view MANAGER {props}" does: the view JS renders into the current page's root. */
    public static View view(Device device, String manager, String props) throws Exception {
        View view = JsSide.view(JsSide.manager(), device.current(), manager, props, null);
        // The view is returned only after the device has settled, so the render has been applied.
        device.settle();
        return view;
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, parent before children; v itself counts.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits (30 s at most) until a promise from the app's threads settled result[0]; returns it and clears it. */
    public static Object await(Object[] result) throws InterruptedException {
        // 3000 × 10 ms = 30 s. A promise resolved with null looks the same as one not yet settled:
        // the wait runs the full 30 s and returns null.
        for (int i = 0; i < 3000 && result[0] == null; i++) Thread.sleep(10);
        Object value = result[0];
        // Cleared so the same array can be used for the next await.
        result[0] = null;
        return value;
    }

    /** A promise whose settled value lands in result[0] (a rejection as "reject CODE message"). */
    public static Promise promise(Object[] result) {
        // a rejection reaches the reject callback as one map {code, message, userInfo}
        return new PromiseImpl(args -> result[0] = args.length > 0 ? args[0] : null,
                args -> result[0] = "reject " + ((ReadableMap) args[0]).getString("code") + " " + ((ReadableMap) args[0]).getString("message"));
    }
}
