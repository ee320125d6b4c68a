package com.draralio.common.udid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text read and write (UTF-8).
 */
public class FSFile {

  public static String read(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      byte[] data = new byte[(int) file.length()];
      int off = 0;
      while (off < data.length) {
        int n = in.read(data, off, data.length - off);
        if (n < 0) break;
        off += n;
      }
      return new String(data, 0, off, "UTF-8");
    } finally {
      in.close();
    }
  }

  public static void write(File file, String content) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(content.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }
}
