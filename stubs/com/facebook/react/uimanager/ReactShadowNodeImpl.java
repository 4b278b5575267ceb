// Stand-in for React Native's ReactShadowNodeImpl (0.63 fork): plain shadow node state; the layout box mirrors the Android layout of the view (no Yoga engine).
package com.facebook.react.uimanager;

import com.facebook.yoga.YogaMeasureFunction;

import java.util.ArrayList;
import java.util.List;

public class ReactShadowNodeImpl implements ReactShadowNode<ReactShadowNodeImpl> {

    private int mReactTag;
    private String mViewClassName;
    private ThemedReactContext mThemedContext;
    private final List<ReactShadowNodeImpl> mChildren = new ArrayList<>();
    private ReactShadowNodeImpl mParent;
    private boolean mNodeUpdated = true;
    private YogaMeasureFunction mMeasureFunction;
    private float mLayoutX, mLayoutY, mLayoutWidth, mLayoutHeight;

    @Override
    public int getReactTag() {
        return mReactTag;
    }

    @Override
    public void setReactTag(int reactTag) {
        mReactTag = reactTag;
    }

    @Override
    public String getViewClass() {
        return mViewClassName;
    }

    @Override
    public void setViewClassName(String viewClassName) {
        mViewClassName = viewClassName;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public ThemedReactContext getThemedContext() {
        return mThemedContext;
    }

    @Override
    public void setThemedContext(ThemedReactContext themedContext) {
        mThemedContext = themedContext;
    }

    @Override
    public ReactShadowNodeImpl getChildAt(int i) {
        return mChildren.get(i);
    }

    @Override
    public int getChildCount() {
        return mChildren.size();
    }

    @Override
    public void addChildAt(ReactShadowNodeImpl child, int i) {
        // Accepts a child that already has a parent, unlike React Native, which throws.
        mChildren.add(i, child);
        child.mParent = this;
        markUpdated();
    }

    @Override
    public void markUpdated() {
        if (mNodeUpdated) {
            return;
        }
        mNodeUpdated = true;
        if (mParent != null) {
            mParent.markUpdated();
        }
    }

    @Override
    public boolean hasUpdates() {
        return mNodeUpdated;
    }

    @Override
    public void markUpdateSeen() {
        mNodeUpdated = false;
    }

    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
    }

    /**
     * Only stored and never called here, whereas React Native hands it to the Yoga node.
     */
    public void setMeasureFunction(YogaMeasureFunction measureFunction) {
        mMeasureFunction = measureFunction;
    }

    @Override
    public float getLayoutX() {
        return mLayoutX;
    }

    @Override
    public float getLayoutY() {
        return mLayoutY;
    }

    @Override
    public float getLayoutWidth() {
        return mLayoutWidth;
    }

    @Override
    public float getLayoutHeight() {
        return mLayoutHeight;
    }

    @Override
    public void setLayout(float x, float y, float width, float height) {
        mLayoutX = x;
        mLayoutY = y;
        mLayoutWidth = width;
        mLayoutHeight = height;
    }
}
