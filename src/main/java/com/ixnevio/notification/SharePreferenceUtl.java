/*
 * Wraps two private SharedPreferences files. "com.ixnevio" maps notification times to notification
 * text, and "NUM" holds a single int. Every write goes through an editor and commit(), which saves
 * before returning.
 */
package com.ixnevio.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharePreferenceUtl {
  private static String DB_name = "com.ixnevio";

  /**
   * 
   * @param context 上下文
   * @param time 通知时间
   * @param content 通知内容
   */
  public static void putValue(Context context, String time, String content) {
    // NotifBroadCast parses these keys with Long.valueOf, so time should be epoch milliseconds as
    // a decimal string; writing an existing key overwrites its content.
    SharedPreferences.Editor sp = context.getSharedPreferences(DB_name, Context.MODE_PRIVATE).edit();
    sp.putString(time, content);
    sp.commit();
  }

  /**
   * 
   * @param context 上下文
   * @return 所有通知内容
   */
  @SuppressWarnings("unchecked")
  public static Map<String, String> getKeyValues(Context context) {
    SharedPreferences preference = context.getSharedPreferences(DB_name, Context.MODE_PRIVATE);
    // The unchecked cast assumes that every value in this file is a string, as putValue writes.
    return (Map<String, String>) preference.getAll();
  }

  /**
   * 
   * @param context 上下文
   * @param key 通知时间
   */
  public static void removeKey(Context context, String key) {
    SharedPreferences.Editor sp = context.getSharedPreferences(DB_name, Context.MODE_PRIVATE).edit();
    sp.remove(key);
    sp.commit();
  }

  /**
   * 
   * @param context 上下文
   */
  public static void clear(Context context) {
    // Removes every saved time but leaves in place any alarms already set with AlarmManager.
    SharedPreferences.Editor sp = context.getSharedPreferences(DB_name, Context.MODE_PRIVATE).edit();
    sp.clear();
    sp.commit();
  }

  public static void putNUMValue(Context context, int value) {
    SharedPreferences.Editor sp = context.getSharedPreferences("NUM", Context.MODE_PRIVATE).edit();
    sp.putInt("num", value);
    sp.commit();
  }

  public static int getNUMValue(Context context) {
    SharedPreferences preference = context.getSharedPreferences("NUM", Context.MODE_PRIVATE);
    // Returns 0 when nothing has been stored or after clearNum.
    return preference.getInt("num", 0);
  }

  public static void clearNum(Context context) {
    SharedPreferences.Editor sp = context.getSharedPreferences("NUM", Context.MODE_PRIVATE).edit();
    sp.clear();
    sp.commit();
  }
}
