/*
 * Small string helpers: a random string drawn from 62 letters and digits, and conversion of null
 * to empty.
 */
package com.evsafen.network;

import java.util.Random;

public class StringUtils {

  public static String randomAlphanumeric(int length) {
    Random random = new Random();
    StringBuilder stringBuilder = new StringBuilder();
    // nextInt(62) yields indexes 0 to 61, covering the alphabet exactly; a zero or negative length
    // gives empty.
    for (int i = 0; i < length; i++) {
      stringBuilder.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                                   .charAt(random.nextInt(62)));
    }
    return stringBuilder.toString();
  }

  public static String nullToEmpty(String arg) {
    return null == arg ? "" : arg;
  }

}
