package com.evsafen.sdk.update;

public interface DownloadListener {
    /**
     * Varargs, so a call may carry no messages.
     */
    public void onMessage(String... messages);

    // when download finished or stopped, state maybe 2 or -1
    public void onFinished(String savedPath, int state);

    // when download progress
    public void onProgress(Integer... values);
}
