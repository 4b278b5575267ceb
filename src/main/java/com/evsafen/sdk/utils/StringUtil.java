/*
 * Builds random strings of letters and digits and maps null strings to the empty string.
 */
package com.evsafen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

public class StringUtil {
  public static String randomString(int size) {
    Random random = new Random();
    final String randomChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    StringBuilder s = new StringBuilder();
    // Each character is drawn uniformly from the 62-character alphabet; a size of zero or less
    // gives an empty string.
    for (int i = 0; i < size; i++) {
      s.append(randomChars.charAt(random.nextInt(randomChars.length())));
    }
    return s.toString();
  }

  @NonNull
  public static String nullToEmpty(@Nullable String string) {
    if (string == null) {
      return "";
    } else {
      return string;
    }
  }
}
