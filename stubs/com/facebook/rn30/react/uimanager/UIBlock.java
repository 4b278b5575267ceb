// Stand-in for React Native 0.30's UIBlock: work run on the UI thread against the view registry.
package com.facebook.rn30.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
