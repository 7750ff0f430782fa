package com.bravetor.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes names to UTF-8 bytes. Every result is interned: equal content gives the same array.
 */
public class Utf8Encoder
{
  /** The interner of the results. */
  private final Interner interner;

  /**
   * Create an encoder.
   *
   * @param interner the interner of the results
   */
  public Utf8Encoder(Interner interner)
  {
    this.interner = interner;
  }

  /**
   * Encode a range of UTF-8 bytes.
   *
   * @param bytes the bytes
   * @param start the first index
   * @param end the index after the last
   * @return the interned bytes of the range
   */
  public byte[] encode(byte[] bytes, int start, int end)
  {
    return interner.intern(Arrays.copyOfRange(bytes, start, end));
  }

  /**
   * Encode chars.
   *
   * @param chars the chars
   * @return the interned UTF-8 bytes
   */
  public byte[] encodeChars(char[] chars)
  {
    return interner.intern(new String(chars).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Convert bytes to the form the target stores.
   *
   * @param bytes the bytes
   * @return the interned bytes
   */
  public byte[] convert(byte[] bytes)
  {
    return interner.intern(bytes);
  }
}
