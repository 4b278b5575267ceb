// Stand-in for the platform's gating of app-compat change 269849258 (a MediaProjection needs a
// registered callback before it captures), as a Robolectric shadow: Android enables the change only
// for apps that target API 34 or later; Robolectric leaves it on for every app, so this app
// (targetSdkVersion 29) could not start the screen capture it starts on a device.
package cn.com.everyphant.jumbo.shadows;

import android.compat.Compatibility;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false, minSdk = Build.VERSION_CODES.R)
public class ShadowTargetSdkCompatibility extends ShadowCompatibility {
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
