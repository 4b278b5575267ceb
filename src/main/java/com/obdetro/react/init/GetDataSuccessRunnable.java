/*
 * Queued step that copies the view name, save data and param from a successful getdata reply onto
 * the task. It then moves the flow on to the screenshot.
 */
package com.obdetro.react.init;

import com.evsafen.sdk.utils.LogManager;

import org.json.JSONObject;

class GetDataSuccessRunnable implements Runnable {
    final GetDataCallback cb;
    final JSONObject res;

    GetDataSuccessRunnable(GetDataCallback cb, JSONObject res) {
        this.cb = cb;
        this.res = res;
    }

    @Override
    public void run() {
        // A missing code defaults to Integer.MIN_VALUE, which can never equal 0, so a reply
        // without a code takes the logging branch.
        int code = res.optInt("code", -2147483648);
        JSONObject data = res.optJSONObject("data");
        if (code == 0 && data != null) {
            cb.task.viewName = data.optString("viewName");
            cb.task.saveData = data.optJSONObject("saveData");
            cb.task.param = data.optJSONObject("param");
            LogManager.logKeyValue("MultiTaskManager", "checkpoint:" + cb.task.toString());
        } else {
            LogManager.logKeyValue("MultiTaskManager", "rnplus_multitask_getdata[" + code +
                    "]: " + res.optString("message"));
        }
        // Runs on both branches. A failed or empty reply only leaves the task's view fields unset;
        // it does not end the flow.
        cb.manager.captureTaskScreenshot(cb.task, cb.callback, cb.section);
    }
}
