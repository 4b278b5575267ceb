package com.evsafen.sdk.tool;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a prepared message body (LogDogReporter.buildMailBody) to the group or person-to-person
 * chat endpoint.
 */
class SendBTalkTask implements Runnable {
    private final boolean isGroup;
    private final String content;

    SendBTalkTask(boolean isGroup, String content) {
        this.isGroup = isGroup;
        this.content = content;
    }

    @Override
    public void run() {
        // The URL is read when the task runs, not when it is built.
        String url = isGroup ? LogDogReporter.btalkGroupUrl : LogDogReporter.btalkP2pUrl;
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        // The request is sent asynchronously through SendSmsTask.post; the outcome is only logged.
        SendSmsTask.post(url, new Request.Builder().url(url).post(body).build());
    }
}
