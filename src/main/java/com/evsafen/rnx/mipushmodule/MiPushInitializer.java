/*
 * Registers a MiPushReceiver as a push listener on the MessageCenter singleton. The registration
 * runs inside PerformanceTrace.trace under the label "MiPushModule", and the application argument
 * is not used.
 */
package com.evsafen.rnx.mipushmodule;

import android.app.Application;

import app.push.MessageCenter;

import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class MiPushInitializer {

    @OnApplicationCreate
    public static void init(Application application) {
        PerformanceTrace.trace(new Runnable() {
            @Override
            public void run() {
                MessageCenter.getInstance().addPushListener(new MiPushReceiver());
            }
        }, "MiPushModule");
    }
}
