// Stand-in for React Native's DoubleTapReloadRecognizer (0.63 fork): true on the second R key press within 200 ms (not in a text field).
package com.facebook.react.devsupport;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class DoubleTapReloadRecognizer {

    private static final long DOUBLE_TAP_DELAY = 200;
    private boolean mDoRefresh = false;

    public boolean didDoubleTapR(int keyCode, View view) {
        if (keyCode == KeyEvent.KEYCODE_R && !(view instanceof EditText)) {
            if (mDoRefresh) {
                mDoRefresh = false;
                return true;
            } else {
                mDoRefresh = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDoRefresh = false;
                    }
                }, DOUBLE_TAP_DELAY);
            }
        }
        return false;
    }
}
