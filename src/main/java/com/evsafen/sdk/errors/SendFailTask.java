/*
 * Handles a network failure for one entry on the service's handler thread: it clears the in-flight
 * flag and sets the entry's next send time through scheduleRetry, leaving the entry queued.
 */
package com.evsafen.sdk.errors;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

class SendFailTask implements Runnable {
    final SendCallback callback;
    final IOException e;

    SendFailTask(SendCallback callback, IOException e) {
        this.callback = callback;
        this.e = e;
    }

    @Override
    public void run() {
        callback.service.sending = false;
        Log.d("CrashSendService", "sendFail: " + (String) callback.pair.first + "\n" + e.getMessage());
        callback.service.scheduleRetry((HashMap<String, Object>) callback.pair.second);
    }
}
