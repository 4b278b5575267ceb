/*
 * Queued step that ends a minimize flow with ERROR_GET_DATA. It joins the bridge code and message
 * as "[code]msg" and stops the section.
 */
package com.obdetro.react.init;

class GetDataFailureRunnable implements Runnable {
    final GetDataCallback cb;
    final int code;
    final String msg;

    GetDataFailureRunnable(GetDataCallback cb, int code, String msg) {
        this.cb = cb;
        this.code = code;
        this.msg = msg;
    }


    @Override
    public void run() {
        cb.manager.notifyFailure(cb.callback, MultiTaskManager.ERROR_GET_DATA,
                "[" + code + "]" + msg, cb.section);
    }
}
