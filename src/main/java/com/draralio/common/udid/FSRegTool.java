package com.draralio.common.udid;

import java.util.regex.Pattern;

/**
 * Regular-expression checks.
 */
public class FSRegTool {

  private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

  /**
   * Mainland mobile number: 11 digits starting with 13 to 19.
   */
  public static boolean isMobile(String num) {
    return num != null && MOBILE.matcher(num).matches();
  }
}
