// Stand-in for React Native 0.30's ReactViewManager: the manager of "RCTView" containers (ReactViewGroup).
package com.facebook.rn30.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.uimanager.ViewGroupManager;

public class ReactViewManager extends ViewGroupManager<ReactViewGroup> {

    @Override
    public String getName() {
        return "RCTView";
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new ReactViewGroup(context);
    }
}
