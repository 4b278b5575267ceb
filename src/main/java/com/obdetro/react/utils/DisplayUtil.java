package com.obdetro.react.utils;

import android.content.Context;

public class DisplayUtil {

    /** Pixels to density-independent pixels, rounded. */
    public static int pxToDp(int px, Context context) {
        // Example: 300 px at density 2.0 gives 150 dp. 3 px at 2.0 gives 1.5, which rounds to 2.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
