/*
 * Registers a React Native view type named RNXGesturesBlackHoleView that keeps the standard view
 * group manager's props but creates GesturesBlackHoleView instances instead of plain view groups.
 */
package com.obdetro.react.rn30.gesturesblackhole;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.views.view.ReactViewGroup;
import com.facebook.rn30.react.views.view.ReactViewManager;

/**
 * 消耗所有触控事件的view manager。
 */
public class GesturesBlackHoleViewManager extends ReactViewManager {

    @Override
    public String getName() {
        return "RNXGesturesBlackHoleView";
    }


    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new GesturesBlackHoleView(context);
    }

}
