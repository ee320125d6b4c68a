/*
 * Reads and writes whole files as UTF-8 text, from a File or from the app's assets. Each method
 * closes its stream in a finally block, so a failing read or write still releases it.
 */
package com.draralio.common.udid;

import android.content.Context;
import java.io.ByteArrayOutputStream;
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
      // The buffer is sized from the file's length when it is opened. If the file shrinks
      // meanwhile, the loop stops at end of stream and only the off bytes read are decoded.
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

  /** Reads a whole file of the app's assets folder as UTF-8 text. */
  public static String readAssets(Context context, String name) throws IOException {
    InputStream in = context.getAssets().open(name);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  public static void write(File file, String content) throws IOException {
    // FileOutputStream replaces any existing content rather than appending to it.
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(content.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }
}
