/*
 * FrameLayout that stacks a React root view and an optional splash view, each filling the
 * container. A splash added after the root draws above it, and removing it through removeView
 * clears the splash reference.
 */
package com.obdetro.react;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.uimanager.ReactRoot;

public class RNXRootContainer extends FrameLayout {

    private View splashView = null;
    private ReactRoot reactRootView;

    public RNXRootContainer(Context context) {
        super(context);
    }

    public RNXRootContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RNXRootContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReactRoot getReactRootView() {
        return reactRootView;
    }

    /**
     * The ReactRoot must also be a View or the cast throws; calling again adds a second child
     * without removing the first.
     */
    public void setReactRootView(ReactRoot reactRootView) {
        this.reactRootView = reactRootView;
        addView((View) this.reactRootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Gives null when there is no splash or when the splash is a custom view that is not an
     * ImageView.
     */
    public ImageView getSplashImage() {
        if (splashView instanceof ImageView) {
            return (ImageView) splashView;
        }
        return null;
    }

    public void setSplashImage(final int resId) {
        final ImageView imgView = new ImageView(getContext());
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgView.setImageResource(resId);
        this.splashView = imgView;
        addView(this.splashView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public View getSplashView() {
        return splashView;
    }

    /**
     * Replacing the splash adds the new view without detaching the old one; only the field moves
     * to the newest.
     */
    public void setSplashView(View view) {
        this.splashView = view;
        addView(this.splashView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void removeView(View view) {
        // Only this overload clears splashView; removeViewAt and removeAllViews leave the field
        // set.
        super.removeView(view);
        if (view == splashView) {
            splashView = null;
        }
    }
}
