/*
 * Receives the OkHttp result for one queued (path, crash map) entry and posts it to the service's
 * handler thread as a SendFailTask or a SendResponseTask. The queue and the sending flag are then
 * changed on that thread, not on OkHttp's thread.
 */
package com.evsafen.sdk.errors;

import android.util.Pair;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SendCallback implements Callback {
    final CrashSendService service;
    final Pair pair;

    SendCallback(CrashSendService service, Pair pair) {
        this.service = service;
        this.pair = pair;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        service.handler.post(new SendFailTask(this, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        service.handler.post(new SendResponseTask(this, response));
    }
}
