package cn.com.everyphant.jumbo.console;

import cn.com.everyphant.jumbo.backend.BackendServer;
import com.sun.jna.Library;
import com.sun.jna.Native;
import java.io.File;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: Robolectric has no public main, so this runs the one-test JUnit class
 * ConsoleSession with RobolectricTestRunner; it creates the Application from the manifest,
 * launches the launcher Activity and then reads commands from stdin inside the sandbox.
 *   mvn -q test-compile exec:java          (pom: exec-maven-plugin execution default-cli)
 */
public final class AppConsole {
    /**
     * Runs the app and its command loop in a separate thread, waits for it, prints any failure
     * traces, then ends the JVM with 0 on success and 1 otherwise.
     */
    public static void main(String[] args) throws Exception {
        // what surefire's argLine does for `mvn test`
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // android.util.Log lines (the app's log output) go to the console
        System.setProperty("robolectric.logging", "stdout");
        // the device's programs (stubs/system/bin: getprop) on the PATH that the app's Runtime.exec
        // searches, as /system/bin is on a device's; the JVM's environment changes only through libc
        LibC.INSTANCE.setenv("PATH", new File("stubs/system/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"), 1);
        // the app's servers, before the application is created; -Dbackend.port=N picks the port
        int port = BackendServer.start(Integer.getInteger("backend.port", 8081));
        System.out.println("backend stand-in on localhost:" + port + " (data " + BackendServer.DATA + ")");
        // exec:java's thread group keeps the uncaught exceptions of the threads made in it (the app's
        // too) to itself; the run's own thread is in its parent, which hands them on to the default
        // handler (the app's), as a device's process does
        Result[] run = new Result[1];
        // A lambda can't assign a local, so the run's result comes back through a one-element
        // array. join() makes the value written in that thread visible here.
        Thread console = new Thread(Thread.currentThread().getThreadGroup().getParent(), () -> run[0] = new JUnitCore().run(ConsoleSession.class));
        console.start();
        console.join();
        Result result = run[0];
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // halt runs no shutdown hooks and flushes nothing, so anything still buffered on stdout
        // would be lost without this.
        System.out.flush();
        // Robolectric leaves non-daemon threads behind; exit explicitly
        Runtime.getRuntime().halt(result.wasSuccessful() ? 0 : 1);
    }

    /** The C library's setenv. */
    interface LibC extends Library {
        /**
         * Loaded when LibC is first used. setenv changes the process environment, which the JVM's
         * own System.getenv copy does not follow.
         */
        LibC INSTANCE = Native.load("c", LibC.class);

        /**
         * Returns 0 on success and -1 on failure. A non-zero overwrite replaces a value the
         * variable already has.
         */
        int setenv(String name, String value, int overwrite);
    }
}
