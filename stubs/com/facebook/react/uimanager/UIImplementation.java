// Stand-in for React Native's UIImplementation (0.63 fork): keeps the view managers by name and the shadow nodes by tag, creates tagged views with their props (no layout engine; a fixed width/height sizes the view).
package com.facebook.react.uimanager;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UIImplementation {

    private final ReactApplicationContext mReactContext;
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final Map<Context, ThemedReactContext> mThemedContexts = new WeakHashMap<>();
    private final SparseArray<ReactShadowNode> mShadowNodes = new SparseArray<>();
    private final NativeViewHierarchyManager mNativeViewHierarchyManager = new NativeViewHierarchyManager();
    private final UIViewOperationQueue mOperationsQueue = new UIViewOperationQueue(mNativeViewHierarchyManager);
    private int mNextRootTag = 1;
    private int mNextTag = 2;

    UIImplementation(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        mReactContext = reactContext;
        for (ViewManager viewManager : viewManagers) {
            mViewManagers.put(viewManager.getName(), viewManager);
        }
    }

    public ReactShadowNode resolveShadowNode(int reactTag) {
        return mShadowNodes.get(reactTag);
    }

    Collection<ViewManager> getViewManagers() {
        return mViewManagers.values();
    }

    View resolveView(int tag) {
        return mNativeViewHierarchyManager.resolveView(tag);
    }

    void addUIBlock(UIBlock block) {
        mOperationsQueue.enqueueUIBlock(block);
    }

    void dispatchViewManagerCommand(int reactTag, String commandId, ReadableArray commandArgs) {
        mOperationsQueue.enqueue(() -> mNativeViewHierarchyManager.dispatchCommand(reactTag, commandId, commandArgs));
    }

    private ThemedReactContext themedContext(Context base) {
        ThemedReactContext themedContext = mThemedContexts.get(base);
        if (themedContext == null) {
            themedContext = new ThemedReactContext(mReactContext, base);
            mThemedContexts.put(base, themedContext);
        }
        return themedContext;
    }

    int addRootView(View rootView) {
        int tag = mNextRootTag;
        mNextRootTag += 10;
        rootView.setId(tag);
        ReactShadowNode node = new ReactShadowNodeImpl();
        node.setReactTag(tag);
        node.setViewClassName("RootView");
        node.setThemedContext(themedContext(rootView.getContext()));
        register(tag, rootView, null, node);
        return tag;
    }

    void removeRootView(int rootTag) {
        mNativeViewHierarchyManager.dropView(mNativeViewHierarchyManager.resolveView(rootTag));
        removeShadowNode(mShadowNodes.get(rootTag));
    }

    /** Removes the view with that tag from its parent and drops it with its children (manageChildren's removal). */
    void removeView(int tag) {
        View view = mNativeViewHierarchyManager.resolveView(tag);
        mNativeViewHierarchyManager.dropView(view);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        removeShadowNode(mShadowNodes.get(tag));
    }

    private void removeShadowNode(ReactShadowNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            removeShadowNode(node.getChildAt(i));
        }
        mShadowNodes.remove(node.getReactTag());
    }

    /** Creates a view of the named manager under parent (tag as view id), applies props to view and shadow node. */
    View createView(String className, ReadableMap props, ViewGroup parent) {
        ViewManager viewManager = mViewManagers.get(className);
        if (viewManager == null) {
            throw new IllegalViewOperationException("No ViewManager defined for class " + className);
        }
        ThemedReactContext themedContext = themedContext(parent.getContext());
        if (mNextTag % 10 == 1) {
            mNextTag++; // root tags end in 1
        }
        int tag = mNextTag++;
        View view = viewManager.createView(themedContext);
        view.setId(tag);
        ReactShadowNode node = viewManager.createShadowNodeInstance();
        node.setReactTag(tag);
        node.setViewClassName(className);
        node.setThemedContext(themedContext);
        ViewManagersPropertyCache.updateProps(node, null, props);
        if (node instanceof LayoutShadowNode) {
            // a fixed width or height from the props is the view's size (other sides wrap their content)
            float width = ((LayoutShadowNode) node).getStyleWidth(), height = ((LayoutShadowNode) node).getStyleHeight();
            if (!Float.isNaN(width) || !Float.isNaN(height)) {
                view.setLayoutParams(new ViewGroup.LayoutParams(pixels(width), pixels(height)));
            }
        }
        ReactShadowNode parentNode = mNativeViewHierarchyManager.isRegistered(parent) ? mShadowNodes.get(parent.getId()) : null;
        if (parentNode != null) {
            parentNode.addChildAt(node, parentNode.getChildCount());
        }
        register(tag, view, viewManager, node);
        viewManager.updateProperties(view, props);
        mNativeViewHierarchyManager.addChild(parent, view);
        if (node.hasUpdates()) {
            node.onCollectExtraUpdates(mOperationsQueue);
            node.markUpdateSeen();
        }
        mOperationsQueue.dispatchViewUpdates();
        return view;
    }

    private static int pixels(float dp) {
        return Float.isNaN(dp) ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(PixelUtil.toPixelFromDIP(dp));
    }

    // the shadow node's layout box follows the Android layout of its view
    private void register(int tag, View view, ViewManager viewManager, ReactShadowNode node) {
        mNativeViewHierarchyManager.addView(tag, view, viewManager);
        mShadowNodes.put(tag, node);
        view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> node.setLayout(l, t, r - l, b - t));
    }
}
