/*
 * Lazily creates one shared single-thread executor, so submitted tasks run one after another, in
 * submission order, on one named background thread.
 */
package com.evsafen.sdk.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskExecutor {
  private static volatile ExecutorService executor;

  /**
   * synchronized keeps concurrent first calls from creating two executors.
   */
  public static synchronized ExecutorService getExecutor() {
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
          final String threadName = "blibee-common-task";
          return new Thread(r, threadName);
        }
      });
    }
    return executor;
  }
}
