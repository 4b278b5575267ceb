/*
 * Handles an HTTP response for one entry on the service's handler thread. A 2xx response deletes
 * the report file, removes the entry from pendingQueue and records its path in sentFiles. Any
 * other code leaves the entry queued and schedules a retry.
 */
package com.evsafen.sdk.errors;

import android.util.Log;

import com.evsafen.sdk.errors.support.BcpFile;

import java.util.HashMap;

import okhttp3.Response;

class SendResponseTask implements Runnable {
    final SendCallback callback;
    final Response response;

    SendResponseTask(SendCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        // Cleared first so the next tick can send again, whatever the outcome.
        callback.service.sending = false;
        if (response.isSuccessful()) {
            boolean deleted = BcpFile.deleteFiles(new String[]{(String) callback.pair.first});
            callback.service.pendingQueue.remove(callback.pair);
            callback.service.sentFiles.add((String) callback.pair.first);
            Log.d("CrashSendService", "sendSuccess: " + (String) callback.pair.first + "\ndeleteFile: " + deleted);
        } else {
            Log.d("CrashSendService", "sendFail: " + (String) callback.pair.first + "\n" + "code: " + response.code() + " msg: " + response.message());
            callback.service.scheduleRetry((HashMap<String, Object>) callback.pair.second);
        }
    }
}
