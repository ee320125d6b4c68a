package com.draralio.common.udid;

import java.io.File;

/**
 * Directory helpers.
 */
public class FSDir {

  /**
   * True when the path names an existing directory.
   */
  public static boolean exist(String path) {
    return path != null && new File(path).isDirectory();
  }
}
