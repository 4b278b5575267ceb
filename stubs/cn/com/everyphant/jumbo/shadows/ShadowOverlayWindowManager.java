// Stand-in for the window manager of the devices this app was written for (Android 11 and earlier),
// as a Robolectric shadow: there a window of the system-alert type (TYPE_SYSTEM_ALERT) was taken from
// any of the app's contexts, a display's window context included, once the app held
// SYSTEM_ALERT_WINDOW. Android 12 and later refuse it from a window context made for another type
// (a Presentation's); that check still holds for every other window, and for an app without the
// permission. Everything else stays Robolectric's window manager.
package cn.com.everyphant.jumbo.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
public class ShadowOverlayWindowManager extends ShadowWindowManagerImpl {
    @RealObject private WindowManagerImpl windowManager;

    @Implementation
    protected void assertWindowContextTypeMatches(int windowType) {
        WindowManagerImplReflector real = reflector(WindowManagerImplReflector.class, windowManager);
        if (windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                && real.getContext().checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        real.assertWindowContextTypeMatches(windowType);
    }

    @ForType(WindowManagerImpl.class)
    interface WindowManagerImplReflector {
        @Accessor("mContext")
        Context getContext();

        @Direct
        void assertWindowContextTypeMatches(int windowType);
    }
}
