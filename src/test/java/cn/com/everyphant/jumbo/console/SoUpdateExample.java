package cn.com.everyphant.jumbo.console;

import com.evsafen.soupdater.SoUpdateManager;
import org.robolectric.RuntimeEnvironment;

/**
 * The decoder library's update check, which no first-commit code calls, made as README's example
 * makes it: `so-update` runs SoUpdateManager.checkSoUpdate (the version check, the download, the
 * record of the new library); the scanner's decoder loads it at the next start.
 */
public final class SoUpdateExample {
    private SoUpdateExample() {}

    static boolean handle(String cmd, String arg, Device device) {
        // False for any other command, so the caller can try the next handler. The argument and
        // device are unused.
        if (!cmd.equals("so-update")) return false;
        SoUpdateManager.checkSoUpdate(RuntimeEnvironment.getApplication());
        return true;
    }
}
