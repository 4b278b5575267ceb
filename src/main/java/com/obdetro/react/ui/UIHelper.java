/*
 * Static helpers that route event dispatch, view lookup, shadow-node lookup and UI blocks to one
 * of two UIManagerModule classes, com.facebook.rn30 or com.facebook.react. Some helpers choose the
 * class from the project id's RNVersion on each call, and others always use one fixed class.
 * resolveViewAsync queues a UI block for the version in use and passes the resolved view, or the
 * lookup error, to a ViewCallback. The two abstract callbacks give default error handling by
 * rethrowing or by logging. Every helper asserts that its context is non-null, except
 * resolveViewAsync, which asserts the callback instead.
 */
package com.obdetro.react.ui;

import android.view.View;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.rn30.react.uimanager.NativeViewHierarchyManager;
import com.facebook.rn30.react.uimanager.UIManagerModule;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.LogManager;

/**
 * 为0.63和3.0提供一套抽象的接口
 */
public class UIHelper {

    public static void dispatchEvent2(ReactContext context, Event event) {

        Assertions.assertCondition(context != null);
        // RN30 projects use the rn30 module's event dispatcher. Every other version, not only
        // RN63, falls to the com.facebook.react dispatcher.
        if (RNVersion.getVersion(context.getProjectId()) == RNVersion.Version.RN30) {
            context.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
        } else {
            context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
        }
    }

    public static ReactShadowNode getShadowNode(ReactContext context, int tag) {
        Assertions.assertCondition(context != null);
        // Always uses the com.facebook.react module, whatever the project's version.
        return context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).getUIImplementation().resolveShadowNode(tag);
    }

    @Deprecated
    public static View resolveView2(ReactContext context, int tag) {
        Assertions.assertCondition(context != null);
        // Unlike dispatchEvent2, this matches only RN30 and RN63. Any other version falls through
        // and returns null.
        switch (RNVersion.getVersion(context.getProjectId())) {
            case RN30:
                return context.getNativeModule(UIManagerModule.class).resolveView(tag);
            case RN63:
                return context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).resolveView(tag);
        }
        return null;
    }

    public static com.facebook.rn30.react.uimanager.ReactShadowNode getLegacyShadowNode(ReactContext context, int tag) {
        Assertions.assertCondition(context != null);
        // Uses the imported rn30 UIManagerModule, so the node comes back as the rn30
        // ReactShadowNode type rather than the one from getShadowNode.
        return context.getNativeModule(UIManagerModule.class).getUIImplementation().resolveShadowNode(tag);
    }

    public static void addLegacyUIBlock(ReactContext context, UIBlock uiBlock) {
        Assertions.assertCondition(context != null);
        // Takes the com.facebook.react UIBlock and queues it on that package's module. addUIBlock
        // below is the rn30 counterpart.
        context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).addUIBlock(uiBlock);
    }

    public static void addUIBlock(ReactContext context, com.facebook.rn30.react.uimanager.UIBlock uiBlock) {
        Assertions.assertCondition(context != null);
        context.getNativeModule(UIManagerModule.class).addUIBlock(uiBlock);
    }

    /**
     * The view is resolved inside the queued block when the UI manager runs it, not during this
     * call, so either callback method fires later. A failed lookup goes to onViewError. For
     * versions other than RN30 and RN63, nothing is queued and the callback is never called.
     */
    public static void resolveViewAsync(ReactContext context, int tag, final ViewCallback callback) {
        Assertions.assertCondition(callback != null);
        switch (RNVersion.getVersion(context.getProjectId())) {
            case RN30:
                context.getNativeModule(UIManagerModule.class);
                addUIBlock(context, new com.facebook.rn30.react.uimanager.UIBlock() {
                    @Override
                    public void execute(NativeViewHierarchyManager uiViewOperationQueue) {
                        try {
                            callback.onViewReady(uiViewOperationQueue.resolveView(tag));
                        } catch (IllegalViewOperationException err) {
                            callback.onViewError(err);
                        }
                    }
                });
                break;
            case RN63:

                context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class);
                addLegacyUIBlock(context, new UIBlock() {
                    @Override
                    public void execute(com.facebook.react.uimanager.NativeViewHierarchyManager uiViewOperationQueue) {
                        try {
                            callback.onViewReady(uiViewOperationQueue.resolveView(tag));
                        } catch (IllegalViewOperationException err) {
                            callback.onViewError(err);
                        }
                    }
                });
                break;
        }
    }

    public interface ViewCallback<T extends View> {

        /**
         * Through the raw callback type, the resolved View is cast to T only when an
         * implementation's onViewReady receives it.
         */
        void onViewReady(T view);

        void onViewError(IllegalViewOperationException error);
    }

    /**
     * 默认重新抛出异常的ViewCallback，重新抛出异常
     */
    public abstract static class RethrowingViewCallback<T extends View> implements ViewCallback<T> {

        @Override
        public void onViewError(IllegalViewOperationException error) {

            // The unchecked exception is thrown from inside the queued UI block, so it propagates
            // to whatever code runs that block.
            throw error;
        }
    }

    /**
     * 默认打印异常的ViewCallback，打印异常
     */
    public abstract static class LoggingViewCallback<T extends View> implements ViewCallback<T> {

        @Override
        public void onViewError(IllegalViewOperationException error) {
            // Records the formatted error under the ResolveViewError key and returns normally.
            // onViewReady is not called for that lookup.
            LogManager.logKeyValue("ResolveViewError", ThrowableFormatter.formatThrowable(error));
        }
    }
}
