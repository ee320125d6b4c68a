/*
 * Static helpers for strings and small conversions: hex encoding and decoding, random tokens,
 * count and file-size formatting, lenient number parsing, list and map edits, clipboard and span
 * building, and lookup of the current process name. Most methods stand alone, with a few chains:
 * vv and vvLetter parse through str2Long, randomString hex-encodes through byte2hex, and
 * getProcessName tries the API 28 call before reflection and caches the answer in a static field.
 * The str2* parsers never throw and return 0 on bad input, so callers cannot tell "0" from
 * garbage.
 */
package com.draralio.common.udid;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FSString {

  public static boolean empty(String string) {
    return string == null || string.isEmpty();
  }

  /**
   * byte[]转十六进制字串
   */
  public static String byte2hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      // The shift sign-extends negative bytes, but the mask keeps only the high nibble. For
      // example, byte 0xAB gives vH 0xA and vL 0xB, so the output is "ab". Every byte yields
      // exactly two lowercase digits, so 0x05 becomes "05" and leading zeros are kept.
      int vH = ((b[i] >> 4) & 0x000f);
      int vL = (b[i] & 0x000f);
      sb.append(Integer.toHexString(vH));
      sb.append(Integer.toHexString(vL));
    }
    return sb.toString();
  }

  /**
   * 十六进制字串转byte[]
   */
  public static byte[] hex2byte(String s) throws Exception {
    // An empty string gives an empty array. "0aff" gives {0x0A, (byte) 0xFF}.
    int len = s.length();
    if (len % 2 != 0) {
      throw new Exception("error: length of the input hex string must be pow of 2");
    }
    try {
      byte[] r = new byte[len / 2];
      // compose two hex characters to a byte
      for (int i = 0, j = 0; i < len; i = i + 2) {
        // A non-hex character makes Integer.valueOf throw NumberFormatException, which the catch
        // below turns into the generic "invalid hex string" exception.
        int high = Integer.valueOf(s.substring(i, i + 1), 16);
        int low = Integer.valueOf(s.substring(i + 1, i + 2), 16);
        r[j++] = (byte) ((high << 4) | low);
      }
      return r;
    } catch (Exception e) {
      throw new Exception("error: invalid hex string.");
    }
  }

  public static String group(String source, String pattern) {
    // Returns capture group 1 of the first case-insensitive match, or null when nothing matches.
    // The pattern must contain at least one group, or m.group(1) throws IndexOutOfBoundsException.
    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(source);
    String ret = null;
    if (m.find()) {
      ret = m.group(1);
    }
    return ret;
  }


  /* Random */

  public static String randomLongString() {
    String ret = "";
    try {
      // The seed is the current millisecond, so two calls within the same millisecond return the
      // same value. Any failure returns "".
      ret = String.valueOf(new Random(System.currentTimeMillis()).nextLong());
    } catch (Exception e) {
    }
    return ret;
  }

  /* create a random mac starting with afaf */
  public static String randomMacAddress() {
    String macAddr = "afaf";
    try {
      // The result is the fixed 4-character prefix plus the first 8 characters of the digest
      // string. If hashing fails, only the bare prefix is returned. The same-millisecond seeding
      // caveat applies here too.
      macAddr = "afaf" + FSDigest.md5(String.valueOf(new Random(System.currentTimeMillis()).nextLong())).substring(0, 8);
    } catch (Exception e) {
    }
    return macAddr;
  }

  //generate just ff, no lost ZERO


  public static String randomString(int count) {
    byte[] bytes = null;
    String ret = "";
    try {
      // The output has 2 * count hex characters. A count of 0 gives "". A negative count throws
      // NegativeArraySizeException, which is swallowed and also gives "".
      bytes = new byte[count];
      Random random = new SecureRandom();
      random.nextBytes(bytes);
      ret = byte2hex(bytes);
    } catch (Exception e) {
    }
    return ret;
  }


  public static boolean isMobile(String num) {
    return FSRegTool.isMobile(num);
  }

  public static boolean isChinese(char c) {
    // The range 0x4E00–0x9FA5 covers common CJK ideographs. CJK punctuation and full-width
    // characters fall outside it.
    return c >= 0x4E00 && c <= 0x9FA5;
  }

  public static boolean isChinese(String s) {
    if (s == null)
      return false;
    char[] chr = s.toCharArray();
    // The string counts as Chinese if any single character is in the range, not all of them.
    for (char ch : chr) {
      if (isChinese(ch)) {
        return true;
      }
    }
    return false;
  }


  // 0+ 万+ 亿+
  public static String vv(String cnt) {
    if (cnt == null || TextUtils.isEmpty(cnt))
      return "";
    long count = 0;
    try {
      // str2Long returns 0 on unparseable text, so a non-numeric cnt formats as "0" rather than
      // reaching the catch.
      count = str2Long(cnt);
    } catch (Exception e) {
      return "";
    }
    // Example: 123456 / 10000f = 12.3456, formatted "#0.0" as "12.3万". 350000000 uses integer
    // division, so it gives "3亿" with the fraction dropped.
    return count < 10000 ? String.valueOf(count) :
      count < 100000000 ? new DecimalFormat("#0.0").format(count / 10000.f) + "万" :
        count / 100000000 + "亿";
  }


  // 数字＋ 万+ 亿+
  public static String vvLetter(String cnt) {
    if (cnt == null || TextUtils.isEmpty(cnt))
      return "";
    long count = 0;
    try {
      count = str2Long(cnt);
    } catch (Exception e) {
      return "";
    }
    // Same thresholds and rounding as vv, with Latin letters in place of the Chinese units: 123456
    // gives "12.3W".
    return count < 10000 ? String.valueOf(count) :
      count < 100000000 ? new DecimalFormat("#0.0").format(count / 10000.f) + "W" :
        count / 100000000 + "Y";
  }

  public static String getFileSize(long size) {
    DecimalFormat df = new DecimalFormat("#.0");
    // The thresholds are powers of 1024: 1536 gives "1.5kb". Pattern "#.0" always shows one
    // decimal and no leading zero, so 0 gives ".0b" and 512 gives "512.0b".
    if (size < 1024)
      return df.format((double) size) + "b";
    else if (size < 1048576)
      return df.format((double) size / 1024) + "kb";
    else if (size < 1073741824)
      return df.format((double) size / 1048576) + "M";
    else
      return df.format((double) size / 1073741824) + "G";
  }

  public static String toIntString(String str) {
    return TextUtils.isEmpty(str) ? "0" : str;
  }

  public static boolean isListEmpty(List list) {
    return list == null || list.isEmpty();
  }

  /**
   * 把给定的Map 根据Key排序
   */
  public static Map<String, String> sortMapByKey(Map<String, String> map) {
    // An empty input yields null, not an empty map, so callers must null-check.
    if (map == null || map.isEmpty()) {
      return null;
    }
    Map<String, String> sortMap = new TreeMap<String, String>(new Comparator<String>() {
      @Override
      public int compare(String key1, String key2) {
        // Uses natural case-sensitive String order, so "B" sorts before "a". A null key throws
        // NullPointerException here.
        return key1.compareTo(key2);
      }
    });
    sortMap.putAll(map);
    return sortMap;
  }

  public static String Map2String(Map<String, String> maps) {
    if (maps == null || maps.isEmpty())
      return "";
    List<String> keys = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();

    // Keys and values are collected separately and paired by position. This relies on keySet() and
    // values() iterating in the same order, which standard Map implementations provide.
    for (String key : maps.keySet()) {
      keys.add(key);
    }

    for (String value : maps.values()) {
      values.add(value);
    }

    // Output is "k=v" pairs joined by "&" in the map's iteration order, with no escaping. For
    // example, {a=1, b=2} in a sorted map gives "a=1&b=2".
    for (int i = 0; i < keys.size(); ++i) {
      sb.append(keys.get(i));
      sb.append("=");
      sb.append(values.get(i));
      if (i < keys.size() - 1) {
        sb.append("&");
      }
    }

    return sb.toString();
  }

  // 隐藏手机号码4位
  public static String hideMobilePhone4(String mobilePhone) {
    // Only 11-character input is masked: "13812345678" becomes "138****5678". Other lengths return
    // a fixed message string instead of throwing, and a null argument throws NullPointerException.
    if (mobilePhone.length() != 11) {
      return "手机号码不正确";
    }
    return mobilePhone.substring(0, 3) + "****" + mobilePhone.substring(7, 11);
  }

  // 换行替换为空格
  public static String cleanString(String str) {
    if (str == null) {
      return "";
    }
    // Only "\n" is replaced, so a "\r" from a CRLF pair survives until trim removes it at the
    // ends.
    return str.replace("\n", " ").trim();
  }

  // 字符转Float
  public static Float str2Float(String str) {
    float number = 0;
    try {
      // A null or malformed string is caught and yields 0, indistinguishable from a real zero.
      number = Float.valueOf(str).floatValue();
    } catch (Exception e) {
      e.printStackTrace();
      return number;
    }
    return number;
  }

  // 字符转Double
  public static Double str2Double(String str) {
    double number = 0;
    try {
      number = Double.valueOf(str).doubleValue();
    } catch (Exception e) {
      e.printStackTrace();
      return number;
    }
    return number;
  }

  // 字符转Long
  public static Long str2Long(String str) {
    long number = 0;
    try {
      // vv, vvLetter and Preference.getLong rely on this returning 0 rather than throwing.
      number = Long.valueOf(str).longValue();
    } catch (Exception e) {
      e.printStackTrace();
      return number;
    }
    return number;
  }

  public static int str2Int(String str) {
    int number = 0;
    try {
      number = Integer.valueOf(str).intValue();
    } catch (Exception e) {
      e.printStackTrace();
      return number;
    }
    return number;
  }

  // 复制文字给剪切板
  public static void copyText(Context context, String text) {
    // context must be non-null. The clip label is the fixed string "text".
    ClipboardManager clipboard = (ClipboardManager) context
      .getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("text", text);
    clipboard.setPrimaryClip(clip);
  }

  public static SpannableStringBuilder colorString(Context context, String primary, int colorId, String appendStr) {
    if (context == null)
      return null;
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(primary);
    // colorId is a color resource id resolved through the context's resources.
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(colorId));
    // The span covers only primary. SPAN_EXCLUSIVE_EXCLUSIVE does not grow when text is appended
    // at its end, so appendStr keeps the default color.
    spannableStringBuilder.setSpan(colorSpan, 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (!TextUtils.isEmpty(appendStr)) {
      spannableStringBuilder.append(appendStr);
    }
    return spannableStringBuilder;
  }


  /**
   * Removes the first index elements, not the element at index: [a,b,c,d] with index 2 becomes
   * [c,d]. An index of 0 or less removes nothing.
   */
  public static void listRemove(List list, int index) {
    if (isListEmpty(list)) {
      return;
    }
    int i = 0;
    for (Iterator iter = list.iterator(); iter.hasNext(); ) {
      iter.next();
      if (i < index) {
        iter.remove();
        i++;
      } else {
        break;
      }
    }
  }

  /**
   * Removes positions index through index+count-1: [a,b,c,d,e] with index 1 and count 2 becomes
   * [a,d,e]. i counts original positions because it advances on removed elements too. A null list
   * throws NullPointerException.
   */
  public static void listRemove(List list, int index, int count) {
    int i = 0;
    for (Iterator iter = list.iterator(); iter.hasNext(); ) {
      iter.next();
      if (i < index || i > index + count - 1) {
      } else {
        iter.remove();
      }
      i++;
    }
  }

  @SuppressWarnings("deprecation")
  public static Spanned htmlFrom(String html) {
    if (TextUtils.isEmpty(html))
      return null;
    // Below API 24 only the one-argument overload exists. Later releases get
    // FROM_HTML_MODE_LEGACY, which keeps the same block spacing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return Html.fromHtml(html);
    }
    return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
  }

  /**
   * Caches the first non-empty process name for the life of the class. An empty result is not
   * cached, so the lookups run again on the next call.
   */
  private static String currentProcessName;

  public static String getProcessName() {
    if (!TextUtils.isEmpty(currentProcessName)) {
      return currentProcessName;
    }
    currentProcessName = getCurrentProcessNameByApplication();
    if (!TextUtils.isEmpty(currentProcessName)) {
      return currentProcessName;
    }
    currentProcessName = getCurrentProcessNameByActivityThread();
    return currentProcessName;
  }

  public static String getCurrentProcessNameByApplication() {
    // Application.getProcessName exists only from API 28. Earlier releases get null, which sends
    // getProcessName to the reflection path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return Application.getProcessName();
    }
    return null;
  }

  public static String getCurrentProcessNameByActivityThread() {
    String processName = null;
    try {
      // Calls the hidden static ActivityThread.currentProcessName by reflection. Any failure, or a
      // non-String result, leaves processName null.
      Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
        .getDeclaredMethod("currentProcessName", new Class[0]);
      declaredMethod.setAccessible(true);
      Object result = declaredMethod.invoke(null, new Object[0]);
      if (result instanceof String) {
        processName = (String) result;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return processName;
  }

  public static boolean isNegNumber(String ver) {
    // 45 is the character '-', so this checks only the first character. An empty string throws
    // StringIndexOutOfBoundsException.
    return ver.charAt(0) == 45;
  }

  public static List removeDuplicate(List list) {
    if (list == null) {
      return null;
    } else {
      // Dedupes in place through a HashSet, so the original element order is lost. The same list
      // object is returned.
      HashSet h = new HashSet(list);
      list.clear();
      list.addAll(h);
      return list;
    }
  }

  public static String wrap(String content) {
    return content == null ? "" : content;
  }
}
