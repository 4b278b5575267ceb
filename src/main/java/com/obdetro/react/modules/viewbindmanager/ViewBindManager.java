/*
 * Keeps two native views scrolling together along one axis, exposed to JavaScript as the module
 * RNXViewBindManager. bind resolves both React tags on the UI queue thread and hands the views to
 * bindView, which registers a scroll-changed listener on the first view's tree observer. The
 * listener compares both views' current offsets with the ones it last recorded to tell which view
 * moved, then copies that offset onto the other view. An attach-state listener on the first view
 * re-registers the scroll listener on attach and removes it on detach.
 */
package com.obdetro.react.modules.viewbindmanager;

import android.view.View;
import android.view.ViewTreeObserver;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.ui.UIHelper;

public class ViewBindManager extends BaseJavaModule {

    private ReactApplicationContext mReactApplicationContext;

    public ViewBindManager(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    /**
     * Returns without binding if either view is null, for example when a tag could not be
     * resolved; offset_x true syncs horizontal scrolling, false syncs vertical.
     */
    private void bindView(final View view1, final View view2, final boolean offset_x) {
        if (view1 == null || view2 == null) {
            return;
        }

        ViewTreeObserver viewTreeObserver = view1.getViewTreeObserver();
        // A dead observer means no binding is made at all, and the attach listener below is not
        // added either.
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            final ViewTreeObserver.OnScrollChangedListener listener = new ViewTreeObserver.OnScrollChangedListener() {

                // Last seen offsets in the order view1 x, view1 y, view2 x, view2 y, captured when
                // the listener is created; comparing against them shows which view caused the
                // callback.
                int[] result = {view1.getScrollX(), view1.getScrollY(), view2.getScrollX(), view2.getScrollY()};

                @Override
                public void onScrollChanged() {
                    if (offset_x) {
                        // view1 is checked first, so if both moved since the last callback,
                        // view1's offset wins. Example: result holds x 0 for both, view1 scrolls
                        // to 120, so view2 is scrolled to x 120 and keeps its own y.
                        if (view1.getScrollX() != result[0]) {
                            view2.scrollTo(view1.getScrollX(), view2.getScrollY());
                        }else if(view2.getScrollX() != result[2]){
                            view1.scrollTo(view2.getScrollX(), view1.getScrollY());
                        }
                    } else {
                        if (view1.getScrollY() != result[1]) {
                            view2.scrollTo(view2.getScrollX(), view1.getScrollY());
                        }else if(view2.getScrollY() != result[3]){
                            view1.scrollTo(view1.getScrollX(), view2.getScrollY());
                        }
                    }
                    // Recording the offsets after the sync means the next callback sees the
                    // follower's new offset as already known, so it is not copied back to the
                    // leader.
                    result[0] = view1.getScrollX();
                    result[1] = view1.getScrollY();
                    result[2] = view2.getScrollX();
                    result[3] = view2.getScrollY();
                }
            };
            viewTreeObserver.addOnScrollChangedListener(listener);
            // The listener follows view1's attach state, so it is taken off the observer when the
            // view leaves its window and put on the current one when it returns.
            view1.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ViewTreeObserver observer = v.getViewTreeObserver();
                    if (observer.isAlive()) {
                        // Removing before adding keeps the listener registered only once, even if
                        // it is already on this observer.
                        observer.removeOnScrollChangedListener(listener);
                        observer.addOnScrollChangedListener(listener);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    ViewTreeObserver observer = v.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnScrollChangedListener(listener);
                    }
                }
            });
        }
    }

    @Override
    public String getName() {
        return "RNXViewBindManager";
    }

    @ReactMethod
    public void bind(final int reactTag1, final int reactTag2, final String direct) {
        // Views are resolved and scrolled on the UI thread, so the whole lookup and binding run
        // inside this runnable.
        mReactApplicationContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                View view1 = UIHelper.resolveView2(mReactApplicationContext, reactTag1);
                View view2 = UIHelper.resolveView2(mReactApplicationContext, reactTag2);

                // Any other direct value, including null, binds nothing and reports nothing back.
                if ("offset_x".equals(direct)) {
                    bindView(view1, view2, true);
                } else if ("offset_y".equals(direct)) {
                    bindView(view1, view2, false);
                }
            }
        });
    }
}
