// Stand-in for the RN 0.63 fork's AsyncActivityOperator: work that needs the current activity, run once one is there.
package com.facebook.react.bridge;

import android.app.Activity;

public interface AsyncActivityOperator {
    void operate(Activity activity);
}
