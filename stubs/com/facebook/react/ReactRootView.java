// Stand-in for React Native's ReactRootView (0.63 fork): a FrameLayout root that is mounted on a ReactInstanceManager and starts the JS app (AppRegistry.runApplication, printed); it shows the views added to it.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.uimanager.ReactRoot;

public class ReactRootView extends FrameLayout implements ReactRoot {

    private static final int DEFAULT_UI_MANAGER_TYPE = 1;

    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;
    private boolean mIsAttachedToInstance;
    private boolean mShouldLogContentAppeared;
    private int mRootViewTag;
    private int mWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private int mHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    public ReactRootView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
        // The specs are only stored; RN sizes the root from its children and, once attached, sends
        // changed specs to the UI manager.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        UiThreadUtil.assertOnUiThread();
        if (mReactInstanceManager != null) {
            throw new IllegalStateException("This root view has already been attached to a catalyst instance manager");
        }
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        if (!mReactInstanceManager.hasStartedCreatingInitialContext()) {
            mReactInstanceManager.createReactContextInBackground();
        }
        if (!mIsAttachedToInstance) {
            mIsAttachedToInstance = true;
            mReactInstanceManager.attachRootView(this);
        }
    }

    public void unmountReactApplication() {
        UiThreadUtil.assertOnUiThread();
        if (mReactInstanceManager != null && mIsAttachedToInstance) {
            mReactInstanceManager.detachRootView(this);
            mIsAttachedToInstance = false;
        }
        mReactInstanceManager = null;
        mShouldLogContentAppeared = false;
    }

    /** Starts the JS app of this root: AppRegistry.runApplication(module, {rootTag, initialProps}). */
    @Override
    public void runApplication() {
        ReactContext reactContext = mReactInstanceManager == null ? null : mReactInstanceManager.getCurrentReactContext();
        // Unlike RN, there is no check that the root is attached and no push of the measured size
        // before running.
        if (reactContext == null) {
            return;
        }
        WritableNativeMap appParams = new WritableNativeMap();
        appParams.putDouble("rootTag", getRootViewTag());
        if (mAppProperties != null) {
            appParams.putMap("initialProps", Arguments.fromBundle(mAppProperties));
        }
        mShouldLogContentAppeared = true;
        reactContext.getCatalystInstance().getJSModule(AppRegistry.class).runApplication(mJSModuleName, appParams);
    }

    @Override
    public Bundle getAppProperties() {
        return mAppProperties;
    }

    @Override
    public String getInitialUITemplate() {
        return mAppProperties == null ? null : mAppProperties.getString("ui_template");
    }

    @Override
    public String getJSModuleName() {
        return mJSModuleName;
    }

    @Override
    public int getWidthMeasureSpec() {
        return mWidthMeasureSpec;
    }

    @Override
    public int getHeightMeasureSpec() {
        return mHeightMeasureSpec;
    }

    @Override
    public void setRootViewTag(int rootViewTag) {
        mRootViewTag = rootViewTag;
    }

    @Override
    public int getRootViewTag() {
        return mRootViewTag;
    }

    @Override
    public void setShouldLogContentAppeared(boolean shouldLogContentAppeared) {
        mShouldLogContentAppeared = shouldLogContentAppeared;
    }

    @Override
    public String getSurfaceID() {
        return mAppProperties == null ? null : mAppProperties.getString("surfaceID");
    }

    @Override
    public ViewGroup getRootViewGroup() {
        return this;
    }

    /** Stage notifications go to a root-view event listener in RN; none is set in this app. */
    @Override
    public void onStage(int stage) {
    }

    @Override
    public int getUIManagerType() {
        return DEFAULT_UI_MANAGER_TYPE;
    }
}
