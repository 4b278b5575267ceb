/*
 * Lets JS post, update and cancel the app's notifications, check whether they are enabled, and
 * open the system notification settings. The constructor registers one low-importance channel on
 * Android O and later, and sets up one builder bound to that channel with the launcher icon.
 * showNotification and updateNotificationProgress both change and build from that builder.
 * Notifications are addressed by string ids that are parsed as ints, and Android replaces an
 * existing notification when the same id is posted again.
 */
package com.obdetro.react.modules.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * Bridge module that exposes notification calls to JS. A single builder is shared by every call,
 * so a title or text set by one call carries into the next notification built.
 */
public class NotificationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NotificationModule";
    /**
     * The builder and createNotificationChannel both use this id; they must match, or posts on
     * Android O and later have no channel to go to.
     */
    private static final String CHANNEL_ID = "notification";

    /**
     * Obtained once in the constructor and used for every post and cancel.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder mNotificationBuilder;

    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mNotificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so building this module again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_LOW));
        }
        mNotificationBuilder = new NotificationCompat.Builder(getReactApplicationContext(), CHANNEL_ID);

        // getIdentifier looks the mipmap up by name at runtime and returns 0 if it is absent. On
        // API 21 and later the builder also gets an opaque accent colour, argb(255, 238, 95, 42).
        int iconId = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            iconId = getReactApplicationContext().getResources().getIdentifier("ic_launcher_alpha", "mipmap", ApplicationUtil.getApplication().getPackageName());
            mNotificationBuilder.setSmallIcon(iconId)
                    .setColor(Color.argb(255, 238, 95, 42));
            LogManager.logDebug(TAG, "The android api verison is larger than 6.0 and use the alpha icon");

        } else {
            iconId = getReactApplicationContext().getResources().getIdentifier("ic_launcher", "mipmap", ApplicationUtil.getApplication().getPackageName());
            mNotificationBuilder.setSmallIcon(iconId);
            LogManager.logDebug(TAG, "The android api verison is lower than 6.0 and use the default icon");
        }
    }

    @Override
    public String getName() {
        return "NotificationModule";
    }

    @ReactMethod
    public void checkNotificationPermission(Promise promise) {
        // Resolves true or false from the app-level notification switch; no prompt is shown to the
        // user.
        boolean isNotificationEnabled = NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled();
        promise.resolve(isNotificationEnabled);
    }

    @ReactMethod
    public void closeAllNotification(Promise promise) {
        // cancelAll removes only notifications posted by this app, including progress ones.
        mNotificationManager.cancelAll();
        promise.resolve("succ");
    }

    @ReactMethod
    public void closeNotification(String notificationId, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            LogManager.logError(TAG, "The notificationId is null");
            return;
        }

        // The id is parsed with Integer.valueOf, so "12" cancels notification 12; a non-numeric id
        // throws NumberFormatException.
        mNotificationManager.cancel(Integer.valueOf(notificationId));
        promise.resolve("succ");
    }

    @ReactMethod
    public void gotoNotificationSettingPage() {
        ContextWrapper context = getReactApplicationContext();
        Intent localIntent = new Intent();

        // SDK greater than N_MR1 means API 26 and later, which use EXTRA_APP_PACKAGE. API 21 to 25
        // send the same action string with "app_package" and "app_uid" extras. Older versions open
        // the app's general details page instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.setData(Uri.parse("package:" + context.getPackageName()));
        }

        // The context is the application context, not an Activity, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(localIntent);
    }

    @ReactMethod
    public void showNotification(String notificationId, String title, String text, Promise promise) {
        // Title and text may be empty strings but not null.
        if (TextUtils.isEmpty(notificationId) || title == null || text == null) {
            promise.reject("The params cannot be null!!");
            LogManager.logError(TAG, "The notification notificationid、title or text is null");
            return;
        }

        // Because the builder is shared, any progress bar set earlier by
        // updateNotificationProgress is cleared here.
        mNotificationBuilder
                .setContentTitle((CharSequence) title)
                .setContentText((CharSequence) text)
                .setProgress(0, 0, false)
                .setContentInfo(null);

        // Posting with an id already in use replaces that notification in place. For example,
        // showNotification("5", ...) after progress updates on "5" swaps the progress bar for
        // plain text.
        mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        promise.resolve("succ");
        LogManager.logDebug(TAG, "title: " + title + " text: " + text);
    }


    @ReactMethod
    public void updateNotificationProgress(String notificationId, int progress, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            LogManager.logError(TAG, "The notificationId is null");
            return;
        }
        // Max is fixed at 100, so progress is a percentage: 42 fills the bar 42/100 and sets the
        // content info to "42%". Title and text are whatever the builder last held, so
        // showNotification is expected to run first for the same id.
        mNotificationBuilder
                .setProgress(100, progress, false)
                .setContentInfo((CharSequence) (progress + "%"));
        mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        promise.resolve("succ");
    }

}
