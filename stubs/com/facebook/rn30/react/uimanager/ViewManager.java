// Stand-in for React Native 0.30's ViewManager (fork: a ReactContextBaseJavaModule of the shared bridge, ThemedReactContext shared): creates one kind of view, applies @ReactProp props by reflection, runs commands and drops views.
package com.facebook.rn30.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagersPropertyCache;

import java.util.Map;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> extends ReactContextBaseJavaModule {

    public ViewManager() {
    }

    public ViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public final T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        addEventEmitters(reactContext, view);
        return view;
    }

    public final void updateProperties(T viewToUpdate, ReadableMap props) {
        ViewManagersPropertyCache.updateProps(this, viewToUpdate, props);
        onAfterUpdateTransaction(viewToUpdate);
    }

    public abstract C createShadowNodeInstance();

    public abstract Class<? extends C> getShadowNodeClass();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void onDropViewInstance(T view) {
    }

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    protected void onAfterUpdateTransaction(T view) {
    }

    public abstract void updateExtraData(T root, Object extraData);

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
