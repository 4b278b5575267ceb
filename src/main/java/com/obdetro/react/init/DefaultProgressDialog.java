/*
 * Shows a spinning-image dialog during initialization and keeps it on screen as activities change.
 * onAttach shows it in the given context and registers lifecycle callbacks that rebuild it on each
 * resumed activity and dismiss it when one is destroyed; onFinish dismisses it and unregisters
 * them. Both paths run on the UI thread, directly or through the main handler, and share the
 * single dialog field.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.react.bridge.UiThreadUtil;
import cn.com.everyphant.jumbo.android.R;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

public class DefaultProgressDialog implements InitCallback {

    private static final String TAG = "DefaultProgressDialog";

    private Dialog dialog;

    /**
     * Registered by showDialog(context, true) and removed by dismissDialog(true); the resume and
     * destroy handlers pass false, so they never add or remove themselves.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // A new dialog is built on each resume; the old one is dismissed before it is
            // replaced.
            showDialog(activity, false);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the dialog is dismissed here; the callbacks stay registered until onFinish.
            dismissDialog(false);
        }
    };

    @Override
    public void onAttach(Context context) {
        showDialog(context, true);
    }

    private void showDialog(final Context context, final boolean register) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogManager.logDebug(TAG, "showProgressDialog() called");
                if (register) {
                    // 注册生命周期回调：Activity恢复时重新显示，销毁时隐藏
                    ApplicationUtil.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                // The content is a rotating image; the linear interpolator keeps the spin speed
                // constant.
                ImageView layout = new ImageView(context);
                Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress);
                rotation.setInterpolator(new LinearInterpolator());
                layout.setAnimation(rotation);
                layout.setImageDrawable(context.getResources().getDrawable(R.drawable.progress_loading));
                // The previous dialog is dismissed first so a resume does not stack a second one;
                // failures, for example when its activity is already gone, are ignored.
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                }
                dialog = new Dialog(context, R.style.pub_react_AlertViewStyle);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(layout);
                dialog.show();
            }
        };
        // Dialogs must be handled on the UI thread; calls from other threads are posted to the
        // main handler and run later.
        if (UiThreadUtil.isOnUiThread()) {
            runnable.run();
        } else {
            HandlerUtil.getMainHandler().post(runnable);
        }
    }

    @Override
    public void onFinish() {
        dismissDialog(true);
    }

    private void dismissDialog(final boolean unregister) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogManager.logDebug(TAG, "hideProgressDialog() called");
                if (unregister) {
                    ApplicationUtil.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                // dialog is null if showDialog never ran; that and any other dismiss failure are
                // swallowed by the catch.
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        };
        if (UiThreadUtil.isOnUiThread()) {
            runnable.run();
        } else {
            HandlerUtil.getMainHandler().post(runnable);
        }
    }

}
