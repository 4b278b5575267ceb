/*
 * Queued step that stores the screenshot path on the task, then registers an app state listener
 * that queues the stack move.
 */
package com.obdetro.react.init;

import com.evsafen.sdk.utils.AppStateUtil;

class ScreenshotSuccessRunnable implements Runnable {
    final ScreenshotCallback cb;
    final String path;

    ScreenshotSuccessRunnable(ScreenshotCallback cb, String path) {
        this.cb = cb;
        this.path = path;
    }

    @Override
    public void run() {
        cb.task.screenShotPath = path;
        AppStateUtil.addListener(new ScreenshotAppStateCallback(this), true);
    }
}
