/*
 * Base class for objects that receive an activity's lifecycle, key, menu, permission and result
 * callbacks, with every hook left empty so a subclass overrides only what it needs. Each boolean
 * hook returns false, which RNXActivity reads as "not handled" and then runs its own default
 * handling; getView returns null. The wrapped activity sits in a replaceable field, so one
 * delegate can be moved to another activity.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.modules.core.PermissionListener;

public abstract class ActivityDelegate {

  /**
   * Placeholder with no activity and all-default behaviour, used as the initial delegate so
   * callers have a non-null object before a real one is created or bound.
   */
  public static final ActivityDelegate DEFAULT = new ActivityDelegate(null) {
  };

  protected Activity activity;

  public ActivityDelegate(Activity activity) {
    this.activity = activity;
  }

  /**
   * RNXActivity.bindActivity calls this before adopting a delegate, so the activity field points
   * at the activity that now forwards callbacks to it.
   */
  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public void onFinish(){

  }

  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

  }

  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {

  }

  public void onConfigurationChanged(Configuration newConfig) {

  }

  protected void onCreate(@Nullable Bundle savedInstanceState){

  }


  public void onWindowFocusChanged(boolean hasFocus) {

  }

  public void requestPermissions(
          String[] permissions, int requestCode, PermissionListener listener) {

  }

  public boolean onKeyDown(int keyCode, KeyEvent event){
    return false;
  }

  protected boolean onNewIntent(Intent intent) {
    return false;
  }

  public boolean onKeyEvent(KeyEvent keyEvent){
    return false;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }

  public View getView(){
    return null;
  }

  protected void onSaveInstanceState(Bundle outState){

  }

  protected void onStart(){

  }

  protected void onPause(){

  }

  protected void onResume(){

  }

  protected void onStop(){

  }

  public boolean onKeyLongPress(int keyCode, KeyEvent event){
    return false;
  }

  public void invokeDefaultOnBackPressed2(){

  }

  public boolean onKeyUp(int keyCode, KeyEvent event){
    return false;
  }

  public boolean onBackPressed(){
    return false;
  }

  public void onDestroy(){

  }
}
