package com.draralio.common.udid;

import java.security.MessageDigest;

/**
 * Digest helpers.
 */
public class FSDigest {

  /**
   * MD5 of the UTF-8 bytes, as 32 lowercase hex digits.
   */
  public static String md5(String content) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      return FSString.byte2hex(digest.digest(content.getBytes("UTF-8")));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
