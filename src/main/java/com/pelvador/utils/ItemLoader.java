package com.pelvador.utils;

/**
 * Text forms of raw data.
 */
public abstract class ItemLoader {
  /** Bytes as two-digit hex numbers, joined by separator. */
  public static String bytesToString(byte[] data, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      if (i > 0) sb.append(separator);
      // & 0xff prints a negative byte as two digits, -1 as "ff", not "ffffffff". An empty array
      // gives "".
      sb.append(String.format("%02x", data[i] & 0xff));
    }
    return sb.toString();
  }
}
