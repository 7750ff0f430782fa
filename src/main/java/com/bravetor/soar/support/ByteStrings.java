package com.bravetor.soar.support;

import java.nio.charset.StandardCharsets;

/**
 * Converts strings to bytes.
 */
public final class ByteStrings
{
  private ByteStrings()
  {
  }

  /**
   * @param s a string
   * @return its UTF-8 bytes
   */
  public static byte[] fromString(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
