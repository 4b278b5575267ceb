/*
 * Issues android.os.Trace sections like TraceCompat, but only when GlobalEnv reports a non-product
 * build or setDebugEnabled(true) was called.
 */
package com.evsafen.trace;

import android.os.Build;
import android.os.Trace;

import com.evsafen.GlobalEnv;

import java.lang.reflect.Method;

public class DebugTrace {
  private static boolean tracingEnabled;

  public static void setDebugEnabled(boolean enabled) {
    // The flag is set before the reflection below, so section gating follows it even if that call
    // fails.
    tracingEnabled = enabled;
    if (enabled) {
      try {
        // Calls the hidden Trace.setAppTracingAllowed(true) through reflection; any failure is
        // only printed.
        Method method = Class.forName("android.os.Trace").getDeclaredMethod("setAppTracingAllowed",
                                                                            boolean.class);
        method.invoke(null, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void beginSection(String section) {
    // If the flag changes between beginSection and endSection, one half can be skipped and the
    // sections no longer pair up.
    if (!GlobalEnv.isProduct() || tracingEnabled) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Trace.beginSection(section);
      }
    }
  }

  public static void endSection() {
    if (!GlobalEnv.isProduct() || tracingEnabled) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Trace.endSection();
      }
    }
  }
}
