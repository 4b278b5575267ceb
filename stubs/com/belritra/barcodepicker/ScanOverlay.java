// Stand-in for the Belritra (renamed Scandit) SDK's ScanOverlay: the view drawn over the camera
// preview (viewfinder, recognized code outline).
package com.belritra.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class ScanOverlay extends RelativeLayout {
    protected ScanOverlay(Context context) {
        super(context);
    }

    /** Known key: "drawLogo" (Boolean). Other keys are ignored. */
    public abstract void setProperty(String key, Object value);

    public abstract void drawViewfinder(boolean draw);
}
