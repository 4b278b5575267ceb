/*
 * Reads the temperature of thermal zone 0 from its sysfs file as raw text, returning an empty
 * string when the file is missing, unreadable or fails to read.
 */
package com.evsafen.sdk.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TemperatureUtil {
  public static final String TAG = "TemperatureUtil";

  public static String readTemperature() {
    File tempFile = new File("/sys/class/thermal/thermal_zone0/temp");
    if (!tempFile.isFile()) {
      LogManager.logError(TAG, "File doesn't exist or cannot access file");
      return "";
    }
    if (!tempFile.canRead()) {
      LogManager.logError(TAG, "Read file permission denied");
      return "";
    }

    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(tempFile));
      // Only the first line is returned, unparsed; an empty file gives null rather than an empty
      // string.
      return br.readLine();
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, "File not found", e);
    } catch (IOException e) {
      LogManager.logError(TAG, "Error while read temperature", e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ignored) {
        }
      }
    }
    return "";
  }
}
