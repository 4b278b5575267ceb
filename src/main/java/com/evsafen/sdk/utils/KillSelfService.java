/*
 * Started service that schedules one delayed check on a Handler for each start command.
 */
package com.evsafen.sdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 延迟指定时间后，若当前没有 Activity，则启动指定包名的应用，然后停止自身。
 */

public class KillSelfService extends Service {

    public static final String TAG = "KillSelfService";
    private Handler handler;
    private String packageName;
    /**
     * Static, so it holds the delay from the latest start command for all instances.
     */
    private static long delayMillis;

    public KillSelfService() {
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent schedules nothing, and the service keeps running.
        if (intent == null) return START_REDELIVER_INTENT;
        // A missing extra means 500 ms.
        delayMillis = intent.getLongExtra("Delayed", 500);
        packageName = intent.getStringExtra("PackageName");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(ActivityStackUtil.getStackEntries().isEmpty()){
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }
                stopSelf();
            }
        }, delayMillis);
        // Asks the system to restart the service and redeliver the last intent if the process is
        // killed before the service stops itself.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
