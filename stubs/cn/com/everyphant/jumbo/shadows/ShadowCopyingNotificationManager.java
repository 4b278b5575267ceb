// Stand-in for the notification service keeping what it was sent, as a Robolectric shadow of
// NotificationManager: Robolectric keeps the app's own Notification object, which a later
// Notification.Builder.build() on the same builder changes. Here each notify() keeps a copy, as
// Android's service keeps the notification it received across the binder.
package cn.com.everyphant.jumbo.shadows;

import android.app.Notification;
import android.app.NotificationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class ShadowCopyingNotificationManager extends ShadowNotificationManager {
    @Implementation
    @Override
    protected void notify(int id, Notification notification) {
        notify(null, id, notification);
    }

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification.clone());
    }
}
