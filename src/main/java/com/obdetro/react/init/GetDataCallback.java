/*
 * Receives the reply to the getdata bridge request sent during a minimize flow. It does not act on
 * the calling thread; it queues one step on the flow's section, so the flow continues in order on
 * the section loop.
 */
package com.obdetro.react.init;

import com.obdetro.react.modules.rnxbridgemodule.RnxBridgeManager;

import org.json.JSONException;
import org.json.JSONObject;

class GetDataCallback implements RnxBridgeManager.ResponseCallback {

    final MultiTaskManager.AtomicSection section;
    final MultiTaskManager.Task task;
    final MultiTaskManager.TaskCallback callback;
    final MultiTaskManager manager;

    GetDataCallback(MultiTaskManager manager, MultiTaskManager.AtomicSection aSec,
                    MultiTaskManager.Task task,
                    MultiTaskManager.TaskCallback callback) {
        this.manager = manager;
        this.section = aSec;
        this.task = task;
        this.callback = callback;
    }


    @Override
    public void onSuccess(JSONObject res) throws JSONException {
        // A null reply becomes an empty object, so the queued step can read it without a null
        // check and takes the non-zero code branch.
        section.enqueue(new GetDataSuccessRunnable(this, res != null ? res : new JSONObject()));
    }

    @Override
    public void onError(int code, String msg) {
        section.enqueue(new GetDataFailureRunnable(this, code, msg));
    }
}
