/*
 * Holds two static location start-up hooks: one turns on beacon logging when an injected property
 * is true, and one runs the Baidu map SDK initializer at most once. Callers that arrive while that
 * initialization is running block until it finishes.
 */
package com.obdetro.react.init2;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.obdetro.react.modules.roughlocation.RoughLocationHelper;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.concurrent.CountDownLatch;

public class LocationSdkInit {

    @AcceptProp(name = "LOCATION_BEACON_LOG", defaultValue = "false")
    public static boolean locationBeaconLog;

    @OnApplicationCreate
    public static void initLocationBeacon(Application application) {
        if (locationBeaconLog) {
            RoughLocationHelper.enableBeaconLog();
        }
    }

    /**
     * Encodes the init state: 2 means not started, 1 means one caller is running initialize, and 0
     * means it has finished, whether it succeeded or threw.
     */
    private final static CountDownLatch initLatch = new CountDownLatch(2);

    public static void initBaiduSdk(final Application application) {

        //保证百度sdk异步初始化一次
        long l;

        synchronized (initLatch) {
            l = initLatch.getCount();
            // Reading the count and the first countDown share one lock, so only one caller can see
            // 2. Without the lock, two threads could both read 2 and both initialize.
            if (l == 2) {
                initLatch.countDown();
            }
        }

        if (l == 0) return;

        if (l == 1) {//如果正在异步初始化中，需等待到初始化完成
            try {
                // If this thread is interrupted, the wait ends early and the caller returns before
                // initialization is done.
                initLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        // If initialize throws, the count still reaches 0 so waiters are released.
        try {
            SDKInitializer.initialize(application);
        } finally {
            initLatch.countDown();
        }
    }
}
