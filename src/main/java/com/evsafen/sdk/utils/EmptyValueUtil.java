/*
 * Returns the empty string as a named default for text values.
 */
package com.evsafen.sdk.utils;

public class EmptyValueUtil {
  public static String emptyText() {
    return "";
  }
}
