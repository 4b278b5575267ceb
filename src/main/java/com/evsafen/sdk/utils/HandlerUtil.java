/*
 * Hands out a shared main-thread Handler and a worker Handler taken from PerformanceTrace, and
 * starts new threads named SpeedThread1, SpeedThread2 and so on.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.evsafen.perf.trace.PerformanceTrace;

public class HandlerUtil {

  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  private static final Handler WORKER_HANDLER = PerformanceTrace.getHandler();

  /**
   * Suffix for the next speed thread name, incremented on each start.
   */
  private static int speedThreadCount = 1;

  public static Handler getMainHandler() {
    return MAIN_HANDLER;
  }

  public static Handler getWorkerHandler() {
    return WORKER_HANDLER;
  }

  public static void startSpeedThread(Runnable runnable) {
    new Thread(runnable, "SpeedThread" + speedThreadCount++).start();
  }
}
