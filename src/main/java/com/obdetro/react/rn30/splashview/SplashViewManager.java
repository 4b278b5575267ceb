/*
 * Hands a splash view that native code is already showing over to a React Native container view,
 * then tells JS through a "topChange" event. setSplashView records the native view and drops that
 * reference when it leaves its window. createViewInstance builds the FrameLayout container; if no
 * splash view is recorded at that point, it posts the event straight away so JS is not left
 * waiting. finishAnimation needs both references: it moves the splash view into the container,
 * sends the event and then clears the container reference. Both references sit in volatile fields
 * because they are read and cleared from separate callbacks.
 */
package com.obdetro.react.rn30.splashview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.init.AppInitMonitor;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * 接收原生展示的 SplashView，并将其移交给 RN 容器
 */
@ReactModule(name = SplashViewManager.NAME)
public class SplashViewManager extends SimpleViewManager<FrameLayout> {

    public static final String NAME = "RNXSplashView";

    /**
     * Set by createViewInstance and cleared after a handover or when the container detaches, so
     * sendEvent and finishAnimation do nothing once it is null.
     */
    private volatile FrameLayout mSplashViewContainer;

    private volatile View mSplashView;

    public SplashViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Sends an empty "topChange" event aimed at the container's view id. With no container,
     * nothing is sent.
     */
    private synchronized void sendEvent() {
        if (mSplashViewContainer != null) {
            getReactApplicationContext()
                    .getJSModule(RCTEventEmitter.class)
                    .receiveEvent(mSplashViewContainer.getId(), "topChange", Arguments.createMap());
        }
    }

    /**
     * 将原生 SplashView 移入 RN 容器并通知 JS
     */
    public synchronized void finishAnimation() {
        // If either reference is missing, the method only logs and returns, and no event reaches
        // JS.
        if (mSplashView == null) {
            LogManager.logDebug(NAME, "Cannot find SplashView instance");
            return;
        }
        if (mSplashViewContainer == null) {
            LogManager.logDebug(NAME, "Cannot find SplashViewContainer instance");
            return;
        }
        LogManager.logDebug(NAME, "Transfer view to RNX");

        View splashView = mSplashView;
        // The splash view must already have a ViewGroup parent. It is removed from that parent
        // first because Android throws IllegalStateException when a view that already has a parent
        // is added to another one.
        ViewGroup vg = (ViewGroup) splashView.getParent();
        vg.removeView(splashView);
        FrameLayout outerLayout = mSplashViewContainer;
        outerLayout.addView(splashView);
        sendEvent();
        // This is cleared only after sendEvent, which reads the container id. Once cleared, a
        // second finishAnimation call returns early at the container check.
        this.mSplashViewContainer = null;
    }

    /**
     * 设置原生 SplashView，脱离窗口时释放引用
     */
    public void setSplashView(View view) {
        LogManager.logDebug(NAME, "Add SplashView to root view");
        mSplashView = view;
        mSplashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                LogManager.logDebug(NAME, "SplashView has detached from window");
                view.removeOnAttachStateChangeListener(this);
                // Dropping the reference here makes a later finishAnimation a logged no-op instead
                // of moving a view that has left its window.
                mSplashView = null;
            }
        });
    }

    @Override
    protected synchronized FrameLayout createViewInstance(ThemedReactContext reactContext) {
        LogManager.logDebug(NAME, "Add SplashViewContainer to root view");
        // 初始化容器
        mSplashViewContainer = new FrameLayout(reactContext);

        // Without a splash view there is nothing to move. Posting defers sendEvent until after
        // this method has returned the container, so JS still gets its signal.
        if (mSplashView == null) {
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendEvent();
                }
            });
            return mSplashViewContainer;
        }

        // This listener is added only when a splash view exists. It reports attach and detach to
        // the app init monitor, and on detach it unregisters itself and releases the container.
        mSplashViewContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {


            @Override
            public void onViewAttachedToWindow(View view) {
                AppInitMonitor.ReactActivityMonitor.onSplashAttached(getReactApplicationContext().getProjectId());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                AppInitMonitor.ReactActivityMonitor.onSplashDetached(getReactApplicationContext().getProjectId());
                LogManager.logDebug(NAME, "SplashViewContainer has detached from window");
                view.removeOnAttachStateChangeListener(this);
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
