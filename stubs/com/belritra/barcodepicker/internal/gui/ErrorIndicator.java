// Stand-in for the Belritra (renamed Scandit) SDK's ErrorIndicator: the text the picker shows over
// the preview when the camera cannot be used.
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ErrorIndicator extends RelativeLayout {
    private final TextView text;

    public ErrorIndicator(Context context) {
        super(context);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setText(String message) {
        text.setText(message);
    }
}
