/*
 * Receives the screenshot result for a minimize flow. Success queues a step that stores the path
 * and waits for app state. An error ends the flow at once with ERROR_SCREENSHOT.
 */
package com.obdetro.react.init;

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.ScreenShotHelper;
import com.evsafen.sdk.utils.ScreenShotTools;

class ScreenshotCallback implements ScreenShotHelper.ScreenShotCallback {

    final MultiTaskManager.AtomicSection section;
    final MultiTaskManager.Task task;
    final MultiTaskManager.TaskCallback callback;
    final MultiTaskManager manager;

    ScreenshotCallback(MultiTaskManager manager, MultiTaskManager.AtomicSection aSec,
                              MultiTaskManager.Task task, MultiTaskManager.TaskCallback callback) {
        this.manager = manager;
        this.section = aSec;
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onError(ScreenShotTools.ErrorCode errorCode, String reason, Exception e) {
        // Reported directly instead of queued. The message joins the error code name, the reason
        // and the formatted exception.
        manager.notifyFailure(callback, MultiTaskManager.ERROR_SCREENSHOT,
                "[" + errorCode.name() + "]" + reason + ThrowableFormatter.formatThrowable(e),
                section);
    }

    @Override
    public void onSuccess(String path) {
        section.enqueue(new ScreenshotSuccessRunnable(this, path));
    }
}
