// Stand-in for React Native's ReactShadowNode (0.63 fork): the shadow-tree node of one view: tag, view class, children, layout box.
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
    int getReactTag();

    void setReactTag(int reactTag);

    String getViewClass();

    void setViewClassName(String viewClassName);

    boolean isVirtual();

    ThemedReactContext getThemedContext();

    void setThemedContext(ThemedReactContext themedContext);

    T getChildAt(int i);

    int getChildCount();

    void addChildAt(T child, int i);

    void markUpdated();

    boolean hasUpdates();

    void markUpdateSeen();

    void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue);

    float getLayoutX();

    float getLayoutY();

    float getLayoutWidth();

    float getLayoutHeight();

    void setLayout(float x, float y, float width, float height);
}
