/*
 * Forwards multi-task save and restore calls to each native module of a catalyst instance that
 * implements Restorable. The activity and id are passed through unchanged, and modules that don't
 * implement it are skipped.
 */
package com.facebook.react.modules.common;

import android.app.Activity;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;

public class ModuleRestorer {

  public static void onMultiTaskRestoreState(
    CatalystInstance catalystInstance,
    Activity activity, int id) {
    for (NativeModule module : catalystInstance.getNativeModules()) {
      if (module instanceof Restorable) {
        ((Restorable) module).onMultiTaskRestoreState(activity, id);
      }
    }
  }

  public static void onMultiTaskSaveState(
    CatalystInstance catalystInstance,
    Activity activity, int id) {
    for (NativeModule module : catalystInstance.getNativeModules()) {
      if (module instanceof Restorable) {
        ((Restorable) module).onMultiTaskSaveState(activity, id);
      }
    }
  }

  /**
   * Implemented by modules that save or restore their own state under an integer id.
   */
  public interface Restorable {
    void onMultiTaskSaveState(Activity activity, int id);
    void onMultiTaskRestoreState(Activity activity, int id);
  }
}
