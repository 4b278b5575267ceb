/*
 * Presentation dialog on a secondary display that first shows a launch image and, once
 * bindReactContext is called, replaces it with the React root view for a project. Its React
 * instance manager, null until binding, is resumed and paused with the dialog's start and stop,
 * and dismissal unmounts the React application from the root view.
 */
package com.obdetro.react.multidisplay;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ReactRoot;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.RNXRootContainer;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RootViewManager;
import com.obdetro.react.rn30.splashview.SplashViewManager;
import com.obdetro.tool.RNVersion;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.LogManager;

import app.react.event.EventCodes;
import lib.core.react.ReactRootViewImpl;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class SplashPresentation extends Presentation {

    public static final String TAG = "ExtraPresentation";

    private Context context;
    private Display display;
    private Activity activity;
    private RNXRootContainer rootView;
    private ReactInstanceManager reactInstanceManager;
    private String projectId;
    private int launchImageId;

    public SplashPresentation(Context outerContext, Display display, int launchImageId) {
        super(outerContext, display);
        LogManager.logError(TAG, "ExtraPresentation.<init>");
        this.context = outerContext;
        this.display = display;
        this.launchImageId = launchImageId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog != SplashPresentation.this) {
                    return;
                }
                if (rootView != null) {
                    ReactRoot reactRootView = rootView.getReactRootView();
                    // Both root view kinds offer unmountReactApplication but through different
                    // classes, hence the cast on each branch.
                    if (reactRootView instanceof ReactRootView) {
                        ((ReactRootView) reactRootView).unmountReactApplication();
                    } else {
                        ((ReactRootViewImpl) reactRootView).unmountReactApplication();
                    }
                }
            }
        });
        setContentView(R.layout.activity_splash);

        ImageView imageView = findViewById(R.id.splash_image);
        // launchImageId is the drawable resource id passed through from the service intent.
        imageView.setImageResource(launchImageId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (reactInstanceManager != null) {
            // Resumes with no activity, unlike bindReactContext, which resumes with the top
            // activity.
            reactInstanceManager.onHostResume(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause();
        }
    }

    public void bindReactContext(final ReactIniter initer) {
        projectId = initer.projectID;

        reactInstanceManager = ReactHostManager.getInstance().getInstanceManager(projectId);

        rootView = RootViewManager.getInstance().getRootView(initer);
        activity = ActivityStackUtil.getTopActivity();
        // Replacing the content view drops the splash image layout set in onCreate.
        setContentView(rootView);

        // When the project uses a launch image, the splash view manager of the matching React
        // Native generation is told to finish its animation; this expects the current React
        // context to exist already.
        if (initer.launchImageCustomImpl
                || initer.launchImageId > 0) {
            if (RNVersion.getVersion(projectId) == RNVersion.Version.RN30) {
                ReactHostManager.getInstance().getInstanceManager(projectId).getCurrentReactContext().getNativeModule(SplashViewManager.class).finishAnimation();
            } else {
                ReactHostManager.getInstance().getInstanceManager(projectId).getCurrentReactContext().getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).finishAnimation();
            }


        }

        // Resumes the shared instance manager with the current top activity as its host.
        reactInstanceManager.onHostResume(activity);

        // After 500 ms on the root view's handler, posts REACT_CONTEXT_BOUND with the initer on
        // the RxBus so subscribers learn the context is attached to this display.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                RxBus.getInstance().post(new RxEvent(EventCodes.REACT_CONTEXT_BOUND, initer));
            }
        }, 500);

    }
}
