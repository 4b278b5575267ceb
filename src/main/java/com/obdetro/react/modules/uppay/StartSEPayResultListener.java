/*
 * One-shot listener for a StartSEPayOperator: on the first activity result, whatever its request
 * or result code, it unregisters itself and hands the Intent, promise and request id to
 * UnionPayManager.payBack.
 */
package com.obdetro.react.modules.uppay;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;

class StartSEPayResultListener implements ActivityEventListener {
    final StartSEPayOperator operator;

    StartSEPayResultListener(StartSEPayOperator op) {
        operator = op;
    }

    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {

        operator.manager.getReactApplicationContext().removeActivityEventListener(this);

        operator.manager.payBack(data, operator.promise, operator.requestId);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
