// Stand-in for the device's measure of the process's own memory (Debug.getMemoryInfo, native on
// Android), as a Robolectric shadow: Robolectric leaves the MemoryInfo empty. It is filled from this
// process as the JVM and the operating system see it, in kB as Android gives it: the Java heap in
// use is the dalvik part, the rest of the resident anonymous memory (/proc/self/status RssAnon) the
// native part, the resident mapped files and shared memory (RssFile, RssShmem) the other part.
// Everything else stays Robolectric's Debug.
package cn.com.everyphant.jumbo.shadows;

import android.os.Debug;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

@Implements(Debug.class)
public class ShadowMeasuringDebug extends ShadowDebug {
    @Implementation
    protected static void getMemoryInfo(Debug.MemoryInfo info) {
        Runtime runtime = Runtime.getRuntime();
        int heap = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        Map<String, Long> status = kb("/proc/self/status");
        // Pss is given the Rss figure here, while Android's Pss divides shared pages among their
        // processes and so is often smaller.
        info.dalvikPss = info.dalvikRss = info.dalvikPrivateDirty = heap;
        info.nativePss = info.nativeRss = info.nativePrivateDirty = Math.max(0, status.getOrDefault("RssAnon", (long) heap).intValue() - heap);
        info.otherSharedClean = status.getOrDefault("RssFile", 0L).intValue();
        info.otherSharedDirty = status.getOrDefault("RssShmem", 0L).intValue();
        info.otherPss = info.otherRss = info.otherSharedClean + info.otherSharedDirty;
    }

    /** The kB figures of that /proc file (none where the system has no such file). */
    static Map<String, Long> kb(String file) {
        Map<String, Long> kb = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                String[] f = line.split(":\\s+|\\s+kB");
                if (line.endsWith(" kB")) kb.put(f[0], Long.parseLong(f[1].trim()));
            }
        } catch (IOException e) {
            // no /proc: no figures (the Java heap alone for the process)
        }
        return kb;
    }
}
