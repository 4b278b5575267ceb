/*
 * Exposes, under the JS name RNXGesturesBlackHoleView, a view manager that keeps
 * ReactViewManager's prop handling but creates GesturesBlackHoleView instances.
 */
package com.obdetro.react.views.gesturesblackhole;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

/**
 * 手势黑洞 View Manager
 */
public class GesturesBlackHoleViewManager extends ReactViewManager {

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
        return new GesturesBlackHoleView(reactContext);
    }

    @Override
    public String getName() {
        return "RNXGesturesBlackHoleView";
    }
}
