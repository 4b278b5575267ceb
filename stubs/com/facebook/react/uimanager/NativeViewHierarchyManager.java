// Stand-in for React Native's NativeViewHierarchyManager (0.63 fork): the registry of live views and their managers by tag; commands, extra data and view drops go through it.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public class NativeViewHierarchyManager {

    private final SparseArray<View> mTagsToViews = new SparseArray<>();
    private final SparseArray<ViewManager> mTagsToViewManagers = new SparseArray<>();

    public View resolveView(int tag) {
        View view = mTagsToViews.get(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    ViewManager resolveViewManager(int tag) {
        ViewManager viewManager = mTagsToViewManagers.get(tag);
        if (viewManager == null) {
            throw new IllegalViewOperationException("ViewManager for tag " + tag + " could not be found");
        }
        return viewManager;
    }

    boolean isRegistered(View view) {
        return mTagsToViews.get(view.getId()) == view;
    }

    /** viewManager is null for a root view. */
    void addView(int tag, View view, ViewManager viewManager) {
        mTagsToViews.put(tag, view);
        if (viewManager != null) {
            mTagsToViewManagers.put(tag, viewManager);
        }
    }

    void addChild(ViewGroup parent, View child) {
        ViewManager parentManager = isRegistered(parent) ? mTagsToViewManagers.get(parent.getId()) : null;
        if (parentManager instanceof ViewGroupManager) {
            ViewGroupManager groupManager = (ViewGroupManager) parentManager;
            groupManager.addView(parent, child, groupManager.getChildCount(parent));
        } else {
            parent.addView(child);
        }
    }

    void updateViewExtraData(int tag, Object extraData) {
        resolveViewManager(tag).updateExtraData(resolveView(tag), extraData);
    }

    /**
     * Unlike React Native, which passes a string command straight to the string receiveCommand,
     * this stub first tries getCommandsMap and digit strings as int commands.
     */
    void dispatchCommand(int tag, String commandId, ReadableArray args) {
        View view = resolveView(tag);
        ViewManager viewManager = resolveViewManager(tag);
        Map<String, Integer> commands = viewManager.getCommandsMap();
        Integer id = commands == null ? null : commands.get(commandId);
        if (id == null && commandId.matches("\\d+")) {
            id = Integer.valueOf(commandId);
        }
        if (id != null) {
            viewManager.receiveCommand(view, id, args);
        } else {
            viewManager.receiveCommand(view, commandId, args);
        }
    }

    /** Drops the view and its React children (detaching them), calling each manager's onDropViewInstance. */
    void dropView(View view) {
        int tag = view.getId();
        ViewManager viewManager = mTagsToViewManagers.get(tag);
        if (view instanceof ViewGroup && (viewManager == null || viewManager instanceof ViewGroupManager)) {
            ViewGroup group = (ViewGroup) view;
            ViewGroupManager groupManager = (ViewGroupManager) viewManager;
            for (int i = (groupManager != null ? groupManager.getChildCount(group) : group.getChildCount()) - 1; i >= 0; i--) {
                View child = groupManager != null ? groupManager.getChildAt(group, i) : group.getChildAt(i);
                if (child != null && isRegistered(child)) {
                    dropView(child);
                    if (groupManager != null) {
                        groupManager.removeViewAt(group, i);
                    } else {
                        group.removeViewAt(i);
                    }
                }
            }
        }
        mTagsToViews.remove(tag);
        mTagsToViewManagers.remove(tag);
        if (viewManager != null) {
            viewManager.onDropViewInstance(view);
        }
    }
}
