// Stand-in for React Native 0.30's ReactShadowNode (fork: themed context is the shared ThemedReactContext): the shadow-tree node of one view: tag, view class, children, update flag.
package com.facebook.rn30.react.uimanager;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.csslayout.CSSNode;

import java.util.ArrayList;
import java.util.List;

public class ReactShadowNode extends CSSNode {

    private int mReactTag;
    private String mViewClassName;
    private ThemedReactContext mThemedContext;
    private final List<ReactShadowNode> mChildren = new ArrayList<>();
    private ReactShadowNode mParent;
    private boolean mNodeUpdated = true;

    public int getReactTag() {
        return mReactTag;
    }

    public void setReactTag(int reactTag) {
        mReactTag = reactTag;
    }

    public String getViewClass() {
        return mViewClassName;
    }

    public void setViewClassName(String viewClassName) {
        mViewClassName = viewClassName;
    }

    public boolean isVirtual() {
        return false;
    }

    public ThemedReactContext getThemedContext() {
        return mThemedContext;
    }

    public void setThemedContext(ThemedReactContext themedContext) {
        mThemedContext = themedContext;
    }

    public ReactShadowNode getChildAt(int i) {
        return mChildren.get(i);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public void addChildAt(ReactShadowNode child, int i) {
        mChildren.add(i, child);
        child.mParent = this;
        markUpdated();
    }

    public void markUpdated() {
        if (mNodeUpdated) {
            return;
        }
        mNodeUpdated = true;
        if (mParent != null) {
            mParent.markUpdated();
        }
    }

    public boolean hasUpdates() {
        return mNodeUpdated;
    }

    public void markUpdateSeen() {
        mNodeUpdated = false;
    }

    public void onBeforeLayout() {
    }

    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
    }
}
