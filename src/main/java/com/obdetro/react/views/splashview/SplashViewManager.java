/*
 * Hands a native splash view over to a React-rendered container and tells JavaScript when the
 * handoff happens. setSplashView stores the native view, and a detach listener clears it again.
 * createViewInstance builds a FrameLayout container. If no splash view is stored, it posts a
 * change event at once; otherwise it reports the container's attach and detach to AppInitMonitor.
 * finishAnimation moves the stored view from its current parent into the container, emits the
 * event and drops the container reference, so it does nothing unless both volatile fields are
 * still set.
 */
package com.obdetro.react.views.splashview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.init.AppInitMonitor;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

@ReactModule(name = SplashViewManager.NAME)
public class SplashViewManager extends SimpleViewManager<FrameLayout> {

    public static final String NAME = "RNXSplashView";

    private volatile View mSplashView;
    private volatile FrameLayout mSplashViewContainer;

    private ReactContext mReactContext;

    /**
     * Sends an empty "topChange" event addressed to the container's React tag, so
     * createViewInstance must already have set mReactContext and the container.
     */
    private void sendEvent() {
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                mSplashViewContainer.getId(),
                "topChange",
                Arguments.createMap());
    }

    public void finishAnimation() {
        if (mSplashView == null){
            LogManager.logKeyValue(NAME, "Cannot find SplashView instance");
            return;
        }

        if (mSplashViewContainer == null) {
            LogManager.logKeyValue(NAME, "Cannot find SplashViewContainer instance");
            return;
        }

        LogManager.logKeyValue(NAME, "Transfer view to RNX");
        View view = mSplashView;
        ((ViewGroup)view.getParent()).removeView(view);
        mSplashViewContainer.addView(view);

        sendEvent();

        // Clearing the container makes any repeat call stop at the null check above instead of
        // moving the view again.
        mSplashViewContainer = null;
    }

    public void setSplashView(View view) {
        LogManager.logKeyValue(NAME, "Add SplashView to root view");
        mSplashView = view;
        // Once the view leaves the window, the reference is cleared, so a later createViewInstance
        // treats the splash as absent.
        mSplashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LogManager.logKeyValue(NAME, "SplashView has detached from window");
                v.removeOnAttachStateChangeListener(this);
                mSplashView = null;
            }
        });
    }

    @Override
    protected FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        mReactContext = reactContext;
        LogManager.logKeyValue(NAME, "Add SplashViewContainer to root view");
        mSplashViewContainer = new FrameLayout(reactContext);
        // With no native splash view there is nothing to transfer, so JavaScript is notified
        // straight away. Posting to the main handler delays the event until this method has
        // returned the container.
        if (mSplashView == null) {
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendEvent();
                }
            });
            return mSplashViewContainer;
        }
        // Reports attach and detach under the context's project id. On detach the listener
        // unregisters itself and clears the container reference.
        mSplashViewContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AppInitMonitor.ReactActivityMonitor.onSplashAttached(mReactContext.getProjectId());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AppInitMonitor.ReactActivityMonitor.onSplashDetached(mReactContext.getProjectId());
                LogManager.logKeyValue(NAME, "SplashViewContainer has detached from window");
                v.removeOnAttachStateChangeListener(this);
                mSplashViewContainer = null;
            }
        });
        return mSplashViewContainer;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
