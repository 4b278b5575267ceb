/*
 * Repeats a download with the URL, target, listener, resume flag and MD5 held by a
 * DownloadCallback, which posts it to the main thread after a 416 reply.
 */
package com.evsafen.sdk.network;

class ResumeRunnable implements Runnable {
    final DownloadCallback callback;

    ResumeRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.manager.download(callback.url, callback.targetFile, callback.listener, callback.openPartial, callback.md5);
    }
}
