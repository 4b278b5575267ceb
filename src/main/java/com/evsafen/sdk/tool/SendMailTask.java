package com.evsafen.sdk.tool;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Posts an alarm mail (subject = tag, text = message) for the comma-separated receivers to the
 * log service's mail endpoint.
 */
class SendMailTask implements Runnable {
    private final String tag;
    private final String msg;
    private final String receivers;

    SendMailTask(String tag, String msg, String receivers) {
        this.tag = tag;
        this.msg = msg;
        this.receivers = receivers;
    }

    @Override
    public void run() {
        FormBody body = new FormBody.Builder()
                .add("receivers", receivers)
                .add("content", LogDogReporter.buildMailBody(tag, new String[]{msg}))
                .build();
        // This returns before the mail is sent, and a failure is only logged.
        SendSmsTask.post(LogDogReporter.mailUrl, new Request.Builder().url(LogDogReporter.mailUrl).post(body).build());
    }
}
