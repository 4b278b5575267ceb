/*
 * Same flow as StartPayOperator but for a secure-element payment: it registers a
 * StartSEPayResultListener, then calls UPPayAssistEx.startSEPay with the extra seInfo. On an
 * exception or a non-zero return it removes the listener and rejects the promise; otherwise the
 * listener settles it through payBack.
 */
package com.obdetro.react.modules.uppay;

import android.app.Activity;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Promise;
import com.unionpay.UPPayAssistEx;
import com.evsafen.sdk.errors.ThrowableFormatter;

class StartSEPayOperator implements AsyncActivityOperator {
    final int requestId;
    final Promise promise;
    final UnionPayManager manager;
    final String tradeNumber;
    final String payMode;
    final String seInfo;

    StartSEPayOperator(UnionPayManager mgr, int id, Promise p, String tNumber, String pMode, String sInfo) {
        manager = mgr;
        requestId = id;
        promise = p;
        tradeNumber = tNumber;
        payMode = pMode;
        seInfo = sInfo;
    }

    @Override
    public void operate(Activity activity) {
        manager.log(requestId, "activity got");

        StartSEPayResultListener resultListener = new StartSEPayResultListener(this);
        // Registered before the call; both failure paths remove it so a later activity result
        // cannot resolve a promise already rejected.
        manager.getReactApplicationContext().addActivityEventListener(resultListener);

        int res;
        try {

            res = UPPayAssistEx.startSEPay(activity, null, null, tradeNumber, payMode, seInfo);
            manager.log(requestId, "startSEPay invoked: " + res);

        } catch (Exception e) {
            String errMsg = ThrowableFormatter.formatThrowable(e);
            manager.log(requestId, "startSEPay exception: " + errMsg);
            promise.reject("fail", errMsg);

            manager.getReactApplicationContext().removeActivityEventListener(resultListener);

            return;
        }

        if (res != 0) {
            manager.getReactApplicationContext().removeActivityEventListener(resultListener);
            // The rejection message carries seInfo, so seInfo "02" gives "SEPAY_NOT_FOUND 02".
            promise.reject("fail", "SEPAY_NOT_FOUND " + seInfo);
        }
    }
}
