/*
 * Delegate that adds two things to the RNXActivityDelegate behaviour: it lets content lay out
 * behind the status bar and resizes the window for the soft keyboard, and it unmounts its React
 * root view when destroyed.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.obdetro.react.RNXRootContainer;
import com.obdetro.react.init.ReactIniter;

import lib.core.react.ReactRootViewImpl;

public class ImmersiveActivityDelegate extends RNXActivityDelegate {

  public ImmersiveActivityDelegate(Activity activity, ReactIniter reactIniter) {
    super(activity, reactIniter);
  }


  private void applyImmersiveMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int uiSettings = activity.getWindow().getDecorView().getSystemUiVisibility();
      // OR-ing keeps the flags already set on the decor view and only adds layout-fullscreen.
      int flags = uiSettings | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applyImmersiveMode();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Only a RNXRootContainer content view holds a React root view to unmount; any other content
    // view is left as is.
    if (contentView instanceof RNXRootContainer) {
      ReactRootViewImpl reactRootView = ((ReactRootViewImpl) ((RNXRootContainer) contentView).getReactRootView()) ;
      if (reactRootView != null) {
        reactRootView.unmount();
      }
    }
  }

  @Override
  public void onMultiTaskRestoreState(int delegateId) {
    super.onMultiTaskRestoreState(delegateId);
    // After a multitask restore the delegate may be attached to a different activity's window, so
    // the window flags are applied again.
    applyImmersiveMode();
  }
}
