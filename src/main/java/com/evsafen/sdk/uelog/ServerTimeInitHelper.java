/*
 * Runs when the application is created, inside a performance trace. It registers the requester's
 * foreground and background listener, starts the first server time request, and adds a collector
 * that stamps every UE log entry with the estimated server time, formatted by CRErrorLogger.
 */
package com.evsafen.sdk.uelog;

import android.app.Application;

import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.cutandroll.CRErrorLogger;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeInitHelper {
    @OnApplicationCreate()
    public static void initServerTime(Application application) {
        PerformanceTrace.trace(new Runnable() {
            @Override
            public void run() {
                ServerTimeRequester.getInstance().registerAppStateListener();
                ServerTimeRequester.getInstance().startRequest();
                UELogHelper.addCollector(new UELogHelper.UELogCollector() {
                    @Override
                    public void collect(JSONObject entry) {
                        try {
                            // estimateServerTime is used so that entries written in the background
                            // or before any response still get a value; if put fails, server_time
                            // is left out.
                            entry.put("server_time", CRErrorLogger.formatTime(ServerTimeHolder.estimateServerTime()));
                        } catch (JSONException e) {
                        }
                    }
                });
            }
        }, "ServerTimeInitHelper");
    }
}
