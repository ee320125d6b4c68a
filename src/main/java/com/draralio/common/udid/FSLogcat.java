/*
 * Forwards info and error lines to Android's Log. Each overload reads the AppConfig debug flag on
 * every call rather than caching it.
 */
package com.draralio.common.udid;

import android.util.Log;

import com.draralio.common.AppConfig;

/**
 * Logcat output, only in debuggable builds.
 */
public class FSLogcat {

  public static void i(String tag, String msg) {
    if (AppConfig.Companion.getDEBUG()) Log.i(tag, msg);
  }

  /**
   * The Throwable overloads pass tr on, so Log appends its stack trace.
   */
  public static void i(String tag, String msg, Throwable tr) {
    if (AppConfig.Companion.getDEBUG()) Log.i(tag, msg, tr);
  }

  public static void e(String tag, String msg) {
    if (AppConfig.Companion.getDEBUG()) Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    if (AppConfig.Companion.getDEBUG()) Log.e(tag, msg, tr);
  }
}
