/*
 * Wraps Android SharedPreferences for one default file and any number of named files. init must
 * run before any other method: it stores the context that getPrefs uses to open named files and
 * loads the default file used by every Default method, and both fields stay null until then.
 * Writes go through apply(), which updates memory at once and saves in the background, except the
 * Sync and string-set writers, which use blocking commit().
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceUtil {

  public static final String JS_BUNDLE_LOAD_WAY_KEY = "key_js_bundle_load_way_data";
  public static final String RN_LOG_KEY = "key_rn_log";
  /**
   * Default file loaded in init; read and written by all Default methods and returned by
   * getPreferences.
   */
  private static SharedPreferences preferences;
  /**
   * Context kept from init so named files can be opened later.
   */
  private static Context appContext;

  public static void init(Context context) {
    appContext = context;
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }


  public static SharedPreferences getPrefs(String prefsName) {
    // Mode 0 is Context.MODE_PRIVATE; the framework caches each named file, so repeated calls with
    // one name reuse the same instance.
    return appContext.getSharedPreferences(prefsName, 0);
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////DefaultSharedPreferences/////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////////////
  public static void putDefaultStringSync(String key, String value) {
    // commit() blocks the calling thread until the write reaches disk; its boolean result is
    // dropped.
    preferences.edit().putString(key, value).commit();
  }

  public static void putDefaultBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  public static void putDefaultInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  public static void putDefaultStringSet(String key, Set<String> values) {
    // String sets are written with blocking commit() rather than apply().
    preferences.edit().putStringSet(key, values).commit();
  }

  public static void putDefaultLong(String key, long value) {
    preferences.edit().putLong(key, value).apply();
  }

  public static void putDefaultFloat(String key, float value) {
    preferences.edit().putFloat(key, value).apply();
  }

  public static void putDefaultString(String key, String value) {
    preferences.edit().putString(key, value).apply();
  }

  public static boolean getDefaultBoolean(String key, boolean defValue) {
    // Getters return defValue when the key is absent; a key stored under another type throws
    // ClassCastException.
    return preferences.getBoolean(key, defValue);
  }

  public static int getDefaultInt(String key, int defValue) {
    return preferences.getInt(key, defValue);
  }

  public static Set<String> getDefaultStringSet(String key, Set<String> defValues) {
    // The returned set must not be modified in place; copy it before editing and write the copy
    // back.
    return preferences.getStringSet(key, defValues);
  }

  public static long getDefaultLong(String key, long defValue) {
    return preferences.getLong(key, defValue);
  }

  public static float getDefaultFloat(String key, float defValue) {
    return preferences.getFloat(key, defValue);
  }

  public static String getDefaultString(String key, String defValue) {
    return preferences.getString(key, defValue);
  }

  public static void removeDefault(String key) {
    // Removal is asynchronous through apply(), like the other non-Sync writes.
    preferences.edit().remove(key).apply();
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////Named SharedPreferences//////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////////////

  public static void putStringSync(String prefName, String key, String value) {
    // Blocking commit() variant of putString for the named file.
    getPrefs(prefName).edit().putString(key, value).commit();
  }

  public static void putString(String prefName, String key, String value) {
    // Each named accessor reopens the file through getPrefs, which depends on init having stored
    // the context.
    getPrefs(prefName).edit().putString(key, value).apply();
  }

  public static void putInt(String prefName, String key, int value) {
    getPrefs(prefName).edit().putInt(key, value).apply();
  }

  public static void putFloat(String prefName, String key, float value) {
    getPrefs(prefName).edit().putFloat(key, value).apply();
  }

  public static void putLong(String prefName, String key, long value) {
    getPrefs(prefName).edit().putLong(key, value).apply();
  }

  public static void putStringSet(String prefName, String key, Set<String> values) {
    getPrefs(prefName).edit().putStringSet(key, values).commit();
  }

  public static String getString(String prefName, String key, String defValue) {
    return getPrefs(prefName).getString(key, defValue);
  }

  public static int getInt(String prefName, String key, int defValue) {
    return getPrefs(prefName).getInt(key, defValue);
  }

  public static float getFloat(String prefName, String key, float defValue) {
    return getPrefs(prefName).getFloat(key, defValue);
  }

  public static long getLong(String prefName, String key, long defValue) {
    return getPrefs(prefName).getLong(key, defValue);
  }

  public static boolean getBoolean(String prefName, String key, boolean defValue) {
    return getPrefs(prefName).getBoolean(key, defValue);
  }

  public static Set<String> getStringSet(String prefName, String key, Set<String> defValues) {
    // Same rule as the default getter: do not modify the returned set in place.
    return getPrefs(prefName).getStringSet(key, defValues);
  }


  public static void removeKey(String prefName, String key) {
    getPrefs(prefName).edit().remove(key).apply();
  }


  public static SharedPreferences getPreferences() {
    // Null until init has run.
    return preferences;
  }
}
