/*
 * A no-op InitCallback that only logs show and hide calls, for use where no progress dialog should
 * appear; INSTANCE is a shared, stateless instance.
 */
package com.obdetro.react.init;

import android.content.Context;

import com.evsafen.sdk.utils.LogManager;

public class EmptyProgressDialog implements InitCallback {

    private static final String TAG = "EmptyProgressDialog";

    public static final InitCallback INSTANCE = new EmptyProgressDialog();

    @Override
    public void onAttach(Context context) {
        LogManager.logDebug(TAG, "showProgressDialog() called");
    }

    @Override
    public void onFinish() {
        LogManager.logDebug(TAG, "hideProgressDialog() called");
    }

}
