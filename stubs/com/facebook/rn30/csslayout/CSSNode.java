// Stand-in for React Native 0.30's css-layout CSSNode (layout engine not rebuilt): a node's measure function and layout box; the box mirrors the Android layout of the node's view.
package com.facebook.rn30.csslayout;

public class CSSNode {

    public interface MeasureFunction {
        void measure(CSSNode node, float width, CSSMeasureMode widthMode, float height, CSSMeasureMode heightMode, MeasureOutput measureOutput);
    }

    private MeasureFunction mMeasureFunction;
    private float mLayoutX, mLayoutY, mLayoutWidth, mLayoutHeight;

    public void setMeasureFunction(MeasureFunction measureFunction) {
        // Only stored here, never called; css-layout calls it during layout.
        mMeasureFunction = measureFunction;
    }

    public float getLayoutX() {
        return mLayoutX;
    }

    public float getLayoutY() {
        return mLayoutY;
    }

    public float getLayoutWidth() {
        return mLayoutWidth;
    }

    public float getLayoutHeight() {
        return mLayoutHeight;
    }

    public void setLayout(float x, float y, float width, float height) {
        mLayoutX = x;
        mLayoutY = y;
        mLayoutWidth = width;
        mLayoutHeight = height;
    }
}
