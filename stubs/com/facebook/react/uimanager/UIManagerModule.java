// Stand-in for React Native's UIManagerModule (0.63 fork): the "UIManager" native module: view managers by name, tagged views, UI blocks, commands, the event dispatcher; the console creates views through it.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {

    private final EventDispatcher mEventDispatcher;
    private final UIImplementation mUIImplementation;

    /**
     * The last argument is ignored here; React Native hands it to its operation queue for frame
     * timing.
     */
    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagersList,
            int minTimeLeftInFrameForNonBatchedOperationMs) {
        super(reactContext);
        mEventDispatcher = new EventDispatcher(reactContext);
        mUIImplementation = new UIImplementation(reactContext, viewManagersList);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        for (ViewManager viewManager : mUIImplementation.getViewManagers()) {
            constants.put(viewManager.getName(), UIManagerModuleConstantsHelper.createConstantsForViewManager(viewManager,
                    viewManager.getCommandsMap(), viewManager.getExportedCustomBubblingEventTypeConstants(),
                    viewManager.getExportedCustomDirectEventTypeConstants()));
        }
        return constants;
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    public UIImplementation getUIImplementation() {
        return mUIImplementation;
    }

    public View resolveView(int tag) {
        return mUIImplementation.resolveView(tag);
    }

    public void addUIBlock(UIBlock block) {
        mUIImplementation.addUIBlock(block);
    }

    public int addRootView(View rootView) {
        return mUIImplementation.addRootView(rootView);
    }

    @ReactMethod
    public void removeRootView(int rootViewTag) {
        mUIImplementation.removeRootView(rootViewTag);
    }

    /** commandId: a name from the manager's getCommandsMap, a command number, or a name for receiveCommand(T, String, args). */
    @ReactMethod
    public void dispatchViewManagerCommand(int reactTag, String commandId, ReadableArray commandArgs) {
        mUIImplementation.dispatchViewManagerCommand(reactTag, commandId, commandArgs);
    }

    /** Console (the JS side here): creates managerName's view with props under parent, on the UI thread. */
    public View createViewForConsole(String managerName, ReadableMap props, ViewGroup parent) {
        return mUIImplementation.createView(managerName, props, parent);
    }

    /** Console (the JS side here): removes the view with that tag, as JS does when it unmounts a component. */
    public void removeViewForConsole(int tag) {
        mUIImplementation.removeView(tag);
    }
}
