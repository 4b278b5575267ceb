// Stand-in for React Native's UIBlock (0.63 fork): work run on the UI thread against the view registry.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
