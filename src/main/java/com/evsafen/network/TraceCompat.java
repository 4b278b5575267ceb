/*
 * Wraps android.os.Trace so sections are issued only on API 18 and later and skipped below; each
 * beginSection must be closed by endSection on the same thread.
 */
package com.evsafen.network;

import android.os.Build;
import android.os.Trace;

public class TraceCompat {

  public static void beginSection(String section) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Trace.beginSection(section);
    }
  }

  public static void endSection() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Trace.endSection();
    }
  }
}
