// Stand-in for Android's FileObserver on a path it can't watch, as a Robolectric shadow: on a device
// startWatching() on a missing directory watches nothing (inotify refuses it quietly); Robolectric's
// FileObserver throws instead, which would end the thread that asked.
package cn.com.everyphant.jumbo.shadows;

import android.os.FileObserver;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

@Implements(FileObserver.class)
public class ShadowSilentFileObserver extends ShadowFileObserver {
    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        try {
            super.startWatching();
        } catch (IOException e) {
            // nothing is watched, as on a device
        }
    }
}
