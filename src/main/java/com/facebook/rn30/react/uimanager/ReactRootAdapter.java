/*
 * Lets a plain Android FrameLayout stand wherever a ReactRoot is expected. The layout behaviour
 * comes entirely from FrameLayout, while every ReactRoot query answers with a fixed null or zero
 * and every ReactRoot call is ignored, so the adapter keeps no state between calls.
 */
package com.facebook.rn30.react.uimanager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ReactRoot;

public class ReactRootAdapter extends FrameLayout implements ReactRoot {
    /**
     * The four constructors mirror FrameLayout's, so the view can be created in code or inflated
     * from XML with style attributes, and each passes its arguments unchanged to the superclass.
     */
    public ReactRootAdapter(@NonNull Context context) {
        super(context);
    }

    public ReactRootAdapter(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReactRootAdapter(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReactRootAdapter(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Nullable
    @Override
    public Bundle getAppProperties() {
        return null;
    }

    /**
     * A measure spec of 0 decodes as size 0 in UNSPECIFIED mode.
     */
    @Override
    public int getHeightMeasureSpec() {
        return 0;
    }

    @Nullable
    @Override
    public String getInitialUITemplate() {
        return null;
    }

    @Override
    public String getJSModuleName() {
        return null;
    }

    /**
     * Returns null rather than this, although the class is itself a ViewGroup.
     */
    @Override
    public ViewGroup getRootViewGroup() {
        return null;
    }

    @Override
    public int getRootViewTag() {
        return 0;
    }

    @Nullable
    @Override
    public String getSurfaceID() {
        return null;
    }

    @Override
    public int getUIManagerType() {
        return 0;
    }

    @Override
    public int getWidthMeasureSpec() {
        return 0;
    }

    @Override
    public void onStage(int stage) {

    }

    @Override
    public void runApplication() {

    }

    /**
     * The value is discarded, so getRootViewTag keeps returning 0.
     */
    @Override
    public void setRootViewTag(int rootViewTag) {

    }

    @Override
    public void setShouldLogContentAppeared(boolean shouldLogContentAppeared) {

    }
}
