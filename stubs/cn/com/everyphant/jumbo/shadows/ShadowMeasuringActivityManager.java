// Stand-in for the activity manager's per-process memory report (getProcessMemoryInfo), as a
// Robolectric shadow: Robolectric's activity manager has none and answers null. As on a device,
// each asked pid gets one Debug.MemoryInfo, filled the way Android fills it (Debug.getMemoryInfo).
// Everything else stays Robolectric's activity manager.
package cn.com.everyphant.jumbo.shadows;

import android.app.ActivityManager;
import android.os.Debug;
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
            Debug.getMemoryInfo(infos[i]);
        }
        return infos;
    }
}
