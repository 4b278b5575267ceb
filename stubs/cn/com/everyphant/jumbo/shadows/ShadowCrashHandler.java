// Stand-in for libbreakpad, the native side of com.evsafen.sdk.errors.CrashHandler, as a
// Robolectric shadow. No native code runs here, so no native crash can happen: initBreakPad only
// prepares the dump directory, and testNativeCrash does what breakpad does after a crash, without
// killing the process: it writes a dump record there (after initBreakPad; before it, the crash is
// an uncaught exception) and reports it through CrashHandler.handleNativeCrash(dump file path,
// thread name), whose report reads the dump and removes it. getKeyStore cannot give the client
// certificate the library holds (not recovered): it gives a key store of the stand-in's own,
// loaded from <files dir>/client_standin.p12 (password "") when present, otherwise empty.
// CrashHandler's static block is left to run (its loadLibrary is a no-op under Robolectric; it also
// sets CrashHandler's fields).
package cn.com.everyphant.jumbo.shadows;

import android.app.AppGlobals;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

@Implements(className = "com.evsafen.sdk.errors.CrashHandler")
public class ShadowCrashHandler {
    private static File dumpDir;

    @Implementation
    protected void initBreakPad(String corePath) {
        dumpDir = new File(corePath);
        dumpDir.mkdirs();
    }

    @Implementation
    protected static KeyStore getKeyStore() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            File file = new File(AppGlobals.getInitialApplication().getFilesDir(), "client_standin.p12");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, new char[0]);
                }
            } else {
                store.load(null, null);
            }
            return store;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static void testNativeCrash() {
        Thread thread = Thread.currentThread();
        StringBuilder stack = new StringBuilder("SIGSEGV (test crash) in thread ").append(thread.getName());
        for (StackTraceElement element : thread.getStackTrace()) {
            stack.append("\n    at ").append(element);
        }
        if (dumpDir == null) {
            // without initBreakPad nothing catches the crash
            throw new IllegalStateException(stack.toString());
        }
        try {
            File dump = new File(dumpDir, "crash-" + System.currentTimeMillis() + ".dmp");
            Files.write(dump.toPath(), stack.toString().getBytes(StandardCharsets.UTF_8));
            Class.forName("com.evsafen.sdk.errors.CrashHandler")
                    .getMethod("handleNativeCrash", String.class, String.class)
                    .invoke(null, dump.getAbsolutePath(), thread.getName());
        } catch (Exception e) {
            throw new IllegalStateException("native crash report failed", e);
        }
    }
}
