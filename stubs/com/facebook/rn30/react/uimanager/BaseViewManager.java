// Stand-in for React Native 0.30's BaseViewManager: the common view props the project uses (rotation, zIndex).
package com.facebook.rn30.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> extends ViewManager<T, C> {

    public BaseViewManager() {
    }

    public BaseViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactProp(name = "rotation")
    public void setRotation(T view, float rotation) {
        view.setRotation(rotation);
    }

    @ReactProp(name = "zIndex")
    public void setZIndex(T view, float zIndex) {
        view.setTranslationZ(Math.round(zIndex));
    }
}
