// Stand-in for React Native's ReactRoot (0.63 fork): the contract of a React root view (ReactRootView, the project's root adapters).
package com.facebook.react.uimanager;

import android.os.Bundle;
import android.view.ViewGroup;

public interface ReactRoot {
    Bundle getAppProperties();

    String getInitialUITemplate();

    String getJSModuleName();

    int getWidthMeasureSpec();

    int getHeightMeasureSpec();

    void setRootViewTag(int rootViewTag);

    void runApplication();

    void setShouldLogContentAppeared(boolean shouldLogContentAppeared);

    String getSurfaceID();

    ViewGroup getRootViewGroup();

    void onStage(int stage);

    int getUIManagerType();

    int getRootViewTag();
}
