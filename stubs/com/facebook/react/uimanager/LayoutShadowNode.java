// Stand-in for React Native's LayoutShadowNode (0.63 fork): the default shadow node of view managers;
// of the layout props it keeps the fixed size (width, height in dp) that the view is given, with no
// layout engine for the rest.
package com.facebook.react.uimanager;

import com.facebook.react.uimanager.annotations.ReactProp;

public class LayoutShadowNode extends ReactShadowNodeImpl {
    private float mStyleWidth = Float.NaN;
    private float mStyleHeight = Float.NaN;

    public LayoutShadowNode() {
    }

    @ReactProp(name = "width", defaultFloat = Float.NaN)
    public void setWidth(float width) {
        mStyleWidth = width;
    }

    @ReactProp(name = "height", defaultFloat = Float.NaN)
    public void setHeight(float height) {
        mStyleHeight = height;
    }

    /** The width in dp the props fixed, or NaN. */
    public float getStyleWidth() {
        return mStyleWidth;
    }

    /** The height in dp the props fixed, or NaN. */
    public float getStyleHeight() {
        return mStyleHeight;
    }
}
