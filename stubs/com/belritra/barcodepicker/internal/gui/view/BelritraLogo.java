// Stand-in for the Belritra (renamed Scandit) SDK's logo drawn in the scan overlay. The SDK's logo
// artwork is not part of the stand-in: the logo has no size and draws nothing.
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BelritraLogo {
    public BelritraLogo(Context context, boolean isLegacy) {
    }

    public void draw(Context context, Canvas canvas, int viewHeight, Rect viewfinderRect, boolean embedded) {
    }

    public int getWidth() {
        return 0;
    }

    public int getRightImageOffset() {
        return 0;
    }
}
