// Stand-in for the activity manager's memory reports, as a Robolectric shadow: Robolectric's activity
// manager has no per-process one (getProcessMemoryInfo answers null) and leaves the device's
// (getMemoryInfo) empty. As on a device, each asked pid gets one Debug.MemoryInfo, filled the way
// Android fills it (Debug.getMemoryInfo), and the device's figures come from the machine's
// /proc/meminfo as Android reads them. Everything else stays Robolectric's activity manager.
package cn.com.everyphant.jumbo.shadows;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowMeasuringActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Every pid gets this process's own figures, while Android measures each pid's own
            // process.
            Debug.getMemoryInfo(infos[i]);
        }
        return infos;
    }

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, methodName = "getMemoryInfo")
    @Override
    protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
        Map<String, Long> kb = ShadowMeasuringDebug.kb("/proc/meminfo");
        // totalMem is MemTotal, availMem MemFree + Cached (Process.getTotalMemory, getFreeMemory)
        outInfo.totalMem = kb.getOrDefault("MemTotal", 0L) * 1024;
        outInfo.availMem = (kb.getOrDefault("MemFree", 0L) + kb.getOrDefault("Cached", 0L)) * 1024;
        // threshold: ProcessList's home-app minfree level (43008 kB at 350 MB of RAM to 147456 kB from 700 MB); lowMemory: availMem below it
        float scale = Math.max(0, Math.min(1, (outInfo.totalMem / 0x100000L - 350) / 350f));
        outInfo.threshold = (long) (43008 + (147456 - 43008) * scale) * 1024;
        outInfo.lowMemory = outInfo.availMem < outInfo.threshold;
    }
}
