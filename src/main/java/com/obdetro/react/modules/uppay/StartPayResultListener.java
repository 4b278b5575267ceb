/*
 * One-shot listener tying a StartPayOperator to the next activity result: it ignores the request
 * and result codes, unregisters itself, and passes the returned Intent, promise and request id to
 * UnionPayManager.payBack.
 */
package com.obdetro.react.modules.uppay;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;

class StartPayResultListener implements ActivityEventListener {
    final StartPayOperator operator;

    StartPayResultListener(StartPayOperator op) {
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
