/*
 * Handles each started intent on the IntentService worker thread by sleeping 15 seconds and then
 * throwing a NullPointerException. The catch only covers InterruptedException, so that exception
 * escapes onHandleIntent.
 */
package com.evsafen.sdk.errors.test;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

public class TestProcessService extends IntentService {

    public TestProcessService() {
        // IntentService uses this string to name its worker thread.
        super("testService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            Thread.sleep(15 * 1000);
            throw new NullPointerException("");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
