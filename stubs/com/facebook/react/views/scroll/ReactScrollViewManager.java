// Stand-in for React Native's ReactScrollViewManager (0.63 fork): the manager of "RCTScrollView",
// a vertical ScrollView around the one child JS renders into it.
package com.facebook.react.views.scroll;

import android.widget.ScrollView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class ReactScrollViewManager extends ViewGroupManager<ScrollView> {

    @Override
    public String getName() {
        return "RCTScrollView";
    }

    @Override
    public ScrollView createViewInstance(ThemedReactContext context) {
        return new ScrollView(context);
    }
}
