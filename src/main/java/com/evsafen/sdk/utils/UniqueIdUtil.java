/*
 * Joins the current epoch milliseconds with the application package name.
 */
package com.evsafen.sdk.utils;

public class UniqueIdUtil {
  public static String uniqueId() {
    return System.currentTimeMillis() + ApplicationUtil.getApplication().getPackageName();
  }
}
