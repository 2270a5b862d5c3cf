/*
 * Static accessors over the "mt" PreferenceStore that pair fixed keys with typed getters and
 * setters. Each call fetches the store anew through getPrefs.
 */
package com.valrezo.MusicTracker;

import com.valrezo.tools.ResourceStrings;

import app.velvetec.PreferenceStore;

public class PrefsStore {
  public static boolean getFlag(String key, boolean defaultValue) {
    return getPrefs().getBoolean(key, defaultValue);
  }

  public static String getPrimaryText() {
    return getPrefs().getString("aac", "");
  }

  public static String getSecondaryText() {
    return getText("aaa");
  }

  /**
   * Returns 0 when nothing has been stored.
   */
  public static long getTimestamp() {
    return getPrefs().getLong("aab", 0L);
  }

  /**
   * The last track key ("aaa") and its broadcast time ("aab"), as MusicPlayerReceiver stores them.
   */
  public static String getLastTrack() {
    return getSecondaryText();
  }

  public static long getLastTrackTime() {
    return getTimestamp();
  }

  /**
   * The int default widens to long.
   */
  public static long getLongValue(String key, int defaultValue) {
    return getPrefs().getLong(key, defaultValue);
  }

  /**
   * Looked up on each call rather than cached in a field.
   */
  static PreferenceStore getPrefs() {
    return PreferenceStore.getInstance(ResourceStrings.context, "mt");
  }

  public static String getText(String key) {
    return getPrefs().getString(key, "");
  }

  public static void setFlag(String key, boolean value) {
    getPrefs().putBoolean(key, value);
  }

  public static void setSecondaryText(String txt) {
    setText("aaa", txt);
  }

  public static void setTimestamp(long timestamp) {
    getPrefs().putLong("aab", timestamp);
  }

  public static void setLongValue(String key, long value) {
    getPrefs().putLong(key, value);
  }

  static void setText(String key, String text) {
    getPrefs().putString(key, text);
  }

  /**
   * Written under "aad", which no getter here reads; getFlag("aad", ...) reads it back.
   */
  public static void setOptionFlag(boolean value) {
    getPrefs().putBoolean("aad", value);
  }

  public static void setPrimaryText(String txt) {
    getPrefs().putString("aac", txt);
  }
}
