/*
 * Lets JavaScript show, update, cancel and check the app's notifications, and open the system
 * notification settings. The constructor derives a channel id from the project id and environment,
 * creates a low-importance channel on Android 8.0+, and prepares one Notification.Builder with the
 * small icon. showNotification and updateNotificationProgress both reuse that builder, so a
 * progress update keeps the title and text from the last showNotification. Notification ids arrive
 * as strings and must parse as integers. The channel is deleted when the React instance is
 * destroyed.
 */
package com.zalneto.fdc.modules.notification;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.com.everyphant.jumbo.android.R;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.AppConfig;
import com.evsafen.sdk.utils.LogManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationModule extends ReactContextBaseJavaModule {

    private NotificationManager mNotificationManager;
    private static final String TAG = "NotificationModule";
    /**
     * Shared mutable state across calls: each notify builds from whatever the previous call left
     * on it.
     */
    Notification.Builder mNotificationBuilder;

    private static final String CHANNEL_NAME = "下载进度通知";
    private static final  String OP_POST_NOTIFICATION="OP_POST_NOTIFICATION";//通知
    private static final  String CHECK_OP_NO_THROW="checkOpNoThrow";
    /**
     * Overwritten in the constructor, so this initial value is never used for a channel.
     */
    private String CHANNEL_ID = "sample_channel_01";

    public NotificationModule(ReactApplicationContext reactContext) {

      super(reactContext);
      // Project id plus environment, so each project and environment gets its own channel;
      // onCatalystInstanceDestroy deletes this same id.
      CHANNEL_ID=getReactApplicationContext().getProjectId()+AppConfig.env;
      mNotificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      // On API 26+ notifications must name a channel, so the builder is bound to CHANNEL_ID; older
      // versions use the channel-less builder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        //如果 >=O 则实例化一个渠道
        NotificationChannel mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_LOW);
        // 关闭指示灯
        mNotificationChannel.enableLights(false);
        // 关闭震动
        mNotificationChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(mNotificationChannel);
        mNotificationBuilder = new Notification.Builder(getReactApplicationContext(), CHANNEL_ID);
      } else {
        mNotificationBuilder = new Notification.Builder(getReactApplicationContext());
      }

      // From API 21 the small icon is drawn as a silhouette, so a dedicated icon plus an opaque
      // accent color is used; older versions use the launcher icon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        mNotificationBuilder.setSmallIcon(R.drawable.mipush_small_notification)
          .setColor(Color.argb(0xFF, 0xEE, 0x5F, 0x2A));
        LogManager.logDebug(TAG, "The android api verison is larger than 6.0 and use the alpha icon");
      } else {
        mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        LogManager.logDebug(TAG, "The android api verison is lower than 6.0 and use the default icon");
      }
    }

    @Override
    public String getName() {
      return TAG;
    }

    /**
     * 检测应用的通知开关是否打开
     */
    @ReactMethod
    public void checkNotificationPermission(Promise promise) {
      // This local variable shadows the field; it is a separate lookup of the same system service.
      NotificationManager mNotificationManager = (NotificationManager) getReactApplicationContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);
      int version = Build.VERSION.SDK_INT;
      // API 24+ asks the manager directly. API 19 to 23 has no such call, so the app-op check is
      // reached by reflection.
      if (version >= Build.VERSION_CODES.N) {
        promise.resolve(mNotificationManager.areNotificationsEnabled());
      } else if (version >= Build.VERSION_CODES.KITKAT) {
        AppOpsManager mAppOps = (AppOpsManager) getReactApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = getReactApplicationContext().getApplicationInfo();
        String pkg = getReactApplicationContext().getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
          Class appOpsClass = Class.forName(AppOpsManager.class.getName());
          Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
          Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
          // The field is static, so the argument to get is ignored; its value is the op code
          // passed to checkOpNoThrow together with the app's uid and package.
          int value = (int) opPostNotificationValue.get(Integer.class);
          promise.resolve(((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED));
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException |
          RuntimeException e) {
          // Any reflection failure reports notifications as enabled, so this method never rejects.
          promise.resolve(true);
        }
      } else {
        promise.resolve(true);
      }
    }
    /**
     * 关闭指定 id 的通知
     *
     * @param notificationId  关闭的 id
     */
    @ReactMethod
    public void closeNotification(String notificationId,Promise promise) {
      if (TextUtils.isEmpty(notificationId)) {
        promise.reject("The params cannot be null!!");
        LogManager.logError(TAG,"The notificationId is null");
        return;
      }
      // The id must be a decimal integer string: "42" cancels notification 42 from this app.
      mNotificationManager.cancel(Integer.valueOf(notificationId));
      promise.resolve("succ");

    }


    /**
     * 跳转至应用通知栏设置
     */
    @ReactMethod
    public void gotoNotificationSettingPage() {
        ContextWrapper context =getReactApplicationContext();
        Intent intent = new Intent();
        // SDK_INT > N_MR1 (25) is the same as API 26 or higher.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
          // 这种方案适用于 API 26, 即8.0（含8.0）以上可以用
          intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // 这种方案适用于 Android OS5.0-7.x
          intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          intent.putExtra("app_package", context.getPackageName());
          intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
          intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // Required because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean canOverrideExistingModule() {
      // Lets this module replace another native module that is already registered under the name
      // "NotificationModule".
      return true;
    }

    @Override
    public void onCatalystInstanceDestroy() {
      super.onCatalystInstanceDestroy();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Channels exist only from API 26; a new module instance creates the channel again.
        mNotificationManager.deleteNotificationChannel(CHANNEL_ID);
      }
    }

    @ReactMethod
    public void showNotification(String notificationId, String title, String text,Promise promise) {
      if (TextUtils.isEmpty(notificationId) || title == null || text == null) {
        promise.reject("The params cannot be null!!");
        LogManager.logError(TAG,"The notification notificationid、title or text is null");
        return;
      }
      // The builder is shared, so progress and content info set by an earlier update are cleared
      // here.
      mNotificationBuilder.setContentTitle(title).setContentText(text)
        .setProgress(0, 0, false).setContentInfo(null);
      // Posting with an id that is already shown replaces that notification instead of adding a
      // second one.
      mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
      promise.resolve("succ");
      LogManager.logDebug(TAG, "title: " + title + " text: " + text);
    }

    /**
     * 显示下载进度通知
     * @param notificationId  通知 id
     * @param progress  下载百分比
     */
    @ReactMethod
    public void updateNotificationProgress(String notificationId, int progress,Promise promise) {
      if (TextUtils.isEmpty(notificationId)) {
        promise.reject("The params cannot be null!!");
        LogManager.logError(TAG,"The notificationId is null");
        return;
      }
      // The progress is a percentage out of 100: 40 draws the bar at 40/100 and sets the content
      // info to "40%". Title and text stay as the last showNotification left them.
      mNotificationBuilder.setProgress(100, progress, false).setContentInfo(progress+"%");
      mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
      promise.resolve("succ");
    }

}
