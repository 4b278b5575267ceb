// Stand-in for React Native 0.30's SimpleViewManager (fork: also built with the ReactApplicationContext): a manager of childless views with the default LayoutShadowNode.
package com.facebook.rn30.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class SimpleViewManager<T extends View> extends BaseViewManager<T, LayoutShadowNode> {

    public SimpleViewManager() {
    }

    public SimpleViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new LayoutShadowNode();
    }

    @Override
    public Class<LayoutShadowNode> getShadowNodeClass() {
        return LayoutShadowNode.class;
    }

    @Override
    public void updateExtraData(T root, Object extraData) {
    }
}
