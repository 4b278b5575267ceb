/*
 * Delegate that keeps the soft keyboard hidden when the window opens and pans rather than resizes
 * the window for it, and unmounts its React application when destroyed.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.facebook.react.ReactRootView;
import com.obdetro.react.RNXRootContainer;
import com.obdetro.react.init.ReactIniter;

public class ReactRootActivityDelegate extends RNXActivityDelegate {

  public ReactRootActivityDelegate(Activity activity, ReactIniter reactIniter) {
    super(activity, reactIniter);
  }

  private void applySoftInputMode() {
    // The two flags are OR-ed because the state and adjust settings occupy separate bits of the
    // soft input mode.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applySoftInputMode();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only a RNXRootContainer content view holds a React root view to unmount; other content is
    // left untouched.
    if (contentView instanceof RNXRootContainer) {
      ReactRootView reactRootView = ((ReactRootView) ((RNXRootContainer) contentView).getReactRootView());
      if (reactRootView != null) {
        reactRootView.unmountReactApplication();
      }
    }
  }

  @Override
  public void onMultiTaskRestoreState(int delegateId) {
    super.onMultiTaskRestoreState(delegateId);
    // Reapplied after a multitask restore, since the delegate's activity window may differ from
    // the one set up in onCreate.
    applySoftInputMode();
  }
}
