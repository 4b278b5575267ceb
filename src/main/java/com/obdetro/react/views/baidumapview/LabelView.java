/*
 * Holds a marker label string and a maximum width percentage for a pin view. When a TextView has
 * been assigned to the public labelView field, setLabel pushes the new text into it and requests a
 * relayout. Otherwise the text is only stored for getLabel. The width percentage is stored and
 * read back but not applied here, and it starts at 0.0f.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LabelView extends View {

    public TextView labelView;
    private String label;
    private float maxLabelWidthPercentage;

    public LabelView(Context context) {
        super(context);
    }

    public String getLabel() {
        return label;
    }

    public float getMaxLabelWidthPercentage() {
        return maxLabelWidthPercentage;
    }

    public void setLabel(String label) {
        this.label = label;
        // With no labelView, the label is only remembered, and layout is not requested.
        if (labelView != null) {
            labelView.setText(label);
            // A new text can change the view's measured size, so layout is requested after the
            // text is set.
            this.requestLayout();
        }
    }

    public void setMaxLabelWidthPercentage(float maxLabelWidthPercentage) {
        this.maxLabelWidthPercentage = maxLabelWidthPercentage;
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
