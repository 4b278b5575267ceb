package com.evsafen.sdk.tool;

import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts an alarm text message request (the params of LogDogReporter.buildParams) to the log
 * service's SMS endpoint.
 */
class SendSmsTask implements Runnable {
    private final HashMap params;

    SendSmsTask(HashMap params) {
        this.params = params;
    }

    @Override
    public void run() {
        FormBody.Builder form = new FormBody.Builder();
        for (Object entry : params.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // String.valueOf turns a null key or value into the text "null".
            form.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        post(LogDogReporter.smsUrl, new Request.Builder().url(LogDogReporter.smsUrl).post(form.build()).build());
    }

    static void post(final String url, Request request) {
        // enqueue returns at once. There is no retry: a failure is logged and the request is
        // dropped.
        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logError("LogDog", "send failed: " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogManager.logInfo("LogDog", "sent: " + url + " " + response.code());
                // The body is not read; closing releases the connection back to the client.
                response.close();
            }
        });
    }
}
