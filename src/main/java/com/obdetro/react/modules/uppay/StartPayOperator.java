/*
 * Launches a UnionPay payment for one bridge call once an Activity arrives through operate. It
 * registers a StartPayResultListener first and then calls UPPayAssistEx.startPay. On an exception
 * or a non-zero return it removes that listener and rejects the promise; otherwise the listener
 * later settles the promise through UnionPayManager.payBack.
 */
package com.obdetro.react.modules.uppay;

import android.app.Activity;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Promise;
import com.unionpay.UPPayAssistEx;
import com.evsafen.sdk.errors.ThrowableFormatter;

class StartPayOperator implements AsyncActivityOperator {
    final String tradeNumber;
    final String payMode;
    final int requestId;
    final Promise promise;
    final UnionPayManager manager;

    StartPayOperator(UnionPayManager mgr, int id, Promise p, String tNumber, String pMode) {
        manager = mgr;
        requestId = id;
        promise = p;
        tradeNumber = tNumber;
        payMode = pMode;
    }

    @Override
    public void operate(Activity activity) {
        manager.log(requestId, "activity got");

        StartPayResultListener resultListener = new StartPayResultListener(this);
        // Added before startPay so it is in place when the payment screen returns; each failure
        // path below removes it so a later activity result cannot reach payBack for a promise
        // already rejected.
        manager.getReactApplicationContext().addActivityEventListener(resultListener);

        int res;
        try {
            res = UPPayAssistEx.startPay(activity, null, null, tradeNumber, payMode);
            manager.log(requestId, "startPay invoked: " + res);

        } catch (Exception e) {
            String errMsg = ThrowableFormatter.formatThrowable(e);
            manager.log(requestId, "startPay exception: " + errMsg);
            promise.reject("fail", errMsg);

            manager.getReactApplicationContext().removeActivityEventListener(resultListener);

            return;
        }

        // Any non-zero code is reported as PLUGIN_NOT_FOUND, while zero leaves the promise pending
        // for the listener.
        if (res != 0) {
            manager.getReactApplicationContext().removeActivityEventListener(resultListener);

            promise.reject("fail", "PLUGIN_NOT_FOUND");
        }
    }
}
