/*
 * Host activity for a React page that forwards nearly every lifecycle, key, menu, permission and
 * result callback to an ActivityDelegate, falling back to the AppCompat default when the delegate
 * reports the event unhandled. On a fresh start it reads a ReactIniter from the intent extras and
 * asks RNXActivityFactory for the delegate; when restored from saved state, or when no root view
 * exists for that initer, it relaunches the app's launch activity and finishes. For multitask use,
 * setActivityIndex hands the delegate's state off and marks the view detached, and bindActivity
 * attaches an existing delegate to this activity.
 */
package com.obdetro.react.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RootViewManager;
import com.obdetro.react.init.RNXActivityBridge;
import com.obdetro.tool.ProjectIdProvider;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.tool.PageRecorder;
import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RNXActivity extends AppCompatActivity
    implements DefaultHardwareBackBtnHandler, PermissionAwareActivity, PageRecorder.ActivityFilter, ProjectIdProvider, RNXActivityBridge{

  private static final String TAG = "RNXActivity";

  /**
   * Decor-view system UI flags captured at the end of onCreate when it does not exit early.
   */
  private int savedUiVisibility;

  /**
   * Starts as the no-op DEFAULT, so forwarding does nothing until a real delegate is created or
   * bound.
   */
  private ActivityDelegate delegate = ActivityDelegate.DEFAULT;
  private ReactIniter reactIniter;
  /**
   * Set by setActivityIndex; makes onDestroy detach the delegate's view instead of destroying the
   * delegate.
   */
  protected boolean viewDetached = false;

  /**
   * Index given to bindActivity, later passed to onMultiTaskRestoreState.
   */
  private int delegateId;

  public static void addGlobalListener(KeyEventDispatcher.KeyEventListener listener){
    KeyEventDispatcher.addGlobalListener(listener);
  }

  public static void removeListener(String descriptor, KeyEventDispatcher.KeyEventListener listener){
    KeyEventDispatcher.removeListener(descriptor, listener);
  }

  private void setSavedUiVisibility(int savedUiVisibility) {
    this.savedUiVisibility = savedUiVisibility;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {

    // A true from the delegate consumes the event and skips normal dispatch, so onKeyDown and
    // onKeyUp below are not reached for it.
    if ((delegate != null && delegate.onKeyEvent(event))) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void finish(){
    super.finish();
    if(delegate!=null){
      delegate.onFinish();
    }
  }

  @Override
  public String getProjectId() {
    // Any other delegate, including DEFAULT, reports the project id "native".
    if(delegate!=null && delegate instanceof RNXActivityDelegate){
      return ((ProjectIdProvider)delegate).getProjectId();
    }
    return "native";
  }

  @Override
  public Resources getResources() {
    Resources res = super.getResources();
    Configuration config = res.getConfiguration();
    // Forces font scale to 1, so a system font size of, say, 1.3 is ignored and text keeps its
    // designed size.
    if (config.fontScale != 1) {
      config.fontScale = 1;
      res.updateConfiguration(config, res.getDisplayMetrics());
    }
    return res;
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Goes straight to the default back handling, bypassing onBackPressed below so the delegate is
    // not asked again.
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (delegate != null) {
      delegate.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // The delegate gets the first chance; only when it returns false does the default back
    // handling run.
    if (delegate != null
        && !delegate.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if(delegate!=null){
      delegate.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Options-menu selections go to the delegate first.
    return (delegate != null && delegate.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    PerformanceTrace.mark("ReactActOnCreate");
    super.onCreate(savedInstanceState);

    // 内存重启恢复
    if(savedInstanceState!=null){
      recoverReactContext2(savedInstanceState);
      // Returns without creating a delegate, since the recovery path relaunches the start page and
      // finishes this one.
      return;
    }

    // 判断页面参数是否初始化完成
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    if(bundle==null){
      LogManager.logKeyValue(TAG, "extra is null " + getIntent());
      // 页面参数异常，关闭
      finish();
      return;
    }

    // 是否从多任务恢复
    boolean resumeFromMultiTask = bundle.getInt("_restore_index_", -1) >= 0 ? true : false;
    // Example: extras without _restore_index_ give -1, a fresh start; an index of 0 or more means
    // a multitask restore, where only a delegate already set through bindActivity gets
    // onMultiTaskRestoreState and DEFAULT is skipped.
    if (!resumeFromMultiTask) {
      reactIniter = (ReactIniter) bundle.getSerializable("INTENT_REACT_INITER");
      if(reactIniter==null){
        LogManager.logKeyValue(TAG, "reactIniter is null " + getIntent());
        // 页面参数异常，关闭
        finish();
        return;
      }
      // 没有对应的根视图，回到启动页
      if(RootViewManager.getInstance().getRootView(reactIniter)==null){
        LogManager.logKeyValue(TAG, "创建完Application直接走RNXActivity的情况");
        // savedInstanceState is null on this path, and the method does not read it.
        recoverReactContext2(savedInstanceState);
        return;
      }
      // Creating the delegate replaces DEFAULT, so the forwarding methods below reach it from here
      // on.
      delegate  = RNXActivityFactory.createDelegate(this, reactIniter);
      delegate.onCreate(savedInstanceState);
    } else {
      if (delegate instanceof RNXActivityDelegate) {
        ((RNXActivityDelegate) delegate).onMultiTaskRestoreState(delegateId);
      }
    }
    // Reached only after a fresh start that created a delegate or after a multitask restore.
    setSavedUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After setActivityIndex the delegate is not destroyed: only its view is pulled out of its
    // parent and onDestroy is not forwarded.
    if (!viewDetached) {
      if(delegate != null){
        delegate.onDestroy();
      }
    } else {
      View view = delegate.getView();
      if (view != null) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
          ((ViewGroup) parent).removeView(view);
        }
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return (delegate != null && delegate.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    return (delegate != null && delegate.onKeyLongPress(keyCode, event)) || super.onKeyLongPress(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return (delegate != null && delegate.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (delegate!=null&&!delegate.onNewIntent(intent)) {
      super.onNewIntent(intent);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (delegate != null) {
      delegate.onPause();
    }

  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Empty arrays, which Android delivers when a permission request is interrupted, are not
    // forwarded.
    if (permissions.length == 0) {
      return;
    }
    if (delegate != null) {
      delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    if (delegate != null) {
      delegate.onResume();
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (delegate != null) {
      delegate.onSaveInstanceState(outState);
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    if (delegate != null) {
      delegate.onStart();
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
    if (delegate != null) {
      delegate.onStop();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (delegate != null) {
      delegate.onWindowFocusChanged(hasFocus);
    }

  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    // Null or empty requests stop here, so the delegate and the listener are never called for
    // them.
    if (permissions == null || permissions.length == 0) {
      return;
    }

    if (delegate != null) {
      delegate.requestPermissions(permissions, requestCode, listener);
    }

  }

  public int getSavedUiVisibility() {
    return savedUiVisibility;
  }

  public static void addListener(String descriptor, KeyEventDispatcher.KeyEventListener listener){
    KeyEventDispatcher.addListener(descriptor, listener);
  }

  public static void removeMenuItemListener(RNXActivityDelegate.MenuItemListener listener){
    RNXActivityDelegate.removeMenuItemListener(listener);
  }

  @Override
  public ActivityDelegate getActivity() {
    return delegate;
  }

  public static void addMenuItemListener(RNXActivityDelegate.MenuItemListener listener){
    RNXActivityDelegate.addMenuItemListener(listener);
  }

  /**
   * 从内存中恢复ReactContext，回到应用启动页。
   */
  private void recoverReactContext2(Bundle savedInstanceState) {
    try {
      Context context = this.getApplicationContext();
      PackageManager pm = context.getPackageManager();
      String pkName = this.getApplication().getPackageName();
      // getLaunchIntentForPackage can return null; the resulting exception is caught and logged,
      // and finish still runs.
      Intent intentOld = pm.getLaunchIntentForPackage(pkName);
      // CLEAR_TOP brings an existing launch activity forward and closes the activities above it in
      // its task instead of stacking a new copy.
      intentOld.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intentOld);
      LogManager.logMessage("backToReactVC: recoverReactContext()");
      // Zero animation ids suppress the transition for this switch.
      this.overridePendingTransition(0, 0);
    } catch (Exception e) {
      LogManager.logKeyValue("recoverReactContextError", e.toString());
    }
    // Runs whether or not the relaunch succeeded, so this page never stays open on a recovery
    // path.
    finish();
  }

  @Override
  public void setActivityIndex(int index) {
    // Set before the state is saved so the later onDestroy detaches the view rather than
    // destroying the delegate.
    viewDetached = true;
    if (delegate instanceof RNXActivityDelegate) {
      ((RNXActivityDelegate) delegate).onMultiTaskSaveState(index);
    }
  }

  @Override
  public void bindActivity(int index, ActivityDelegate delegate) {
    // The delegate is pointed at this activity first, then adopted with its index for a later
    // onMultiTaskRestoreState.
    delegate.setActivity(this);
    this.delegate = delegate;
    this.delegateId = index;
  }

  @Override
  public boolean filter(JSONObject parent, boolean skipParent) throws JSONException{
    return false;
  }
}
