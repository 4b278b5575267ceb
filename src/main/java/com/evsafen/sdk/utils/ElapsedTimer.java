/*
 * Logs how many milliseconds have passed since construction or the last restart(), prepending that
 * figure to a caller-formatted debug message; both calls do nothing when disabled or in product
 * builds.
 */
package com.evsafen.sdk.utils;

import com.evsafen.GlobalEnv;

public class ElapsedTimer {
  private final String tag;
  private final boolean enabled;
  private long startNanos;

  public ElapsedTimer(String tag, boolean enabled) {
    this.tag = tag;
    this.enabled = enabled && !GlobalEnv.isProduct();
    restart();
  }

  public void restart() {
    if (enabled) {
      startNanos = System.nanoTime();
    }
  }

  public void log(String format, Object... args) {
    if (enabled) {
      double elapsedNanos = System.nanoTime() - startNanos;
      // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5.
      double elapsedMillis = elapsedNanos / 1000000.0F;
      String s = String.format("耗时:%4f,", elapsedMillis);
      LogManager.logDebug(tag, String.format(s + format, args));
    }
  }
}
