/*
 * Callback interface with an attach step taking a Context and a finish step.
 */
package com.obdetro.react.init;

import android.content.Context;

public interface InitCallback {
    void onAttach(Context context);
    void onFinish();
}
