package com.bravetor.soar.loader.encoder;

import com.bravetor.soar.util.ByteWriter;

/**
 * Writes counts and lengths in a compact form.
 */
public final class CountWriter
{
  private CountWriter()
  {
  }

  /**
   * Write a value: zigzag, then an unsigned LEB128 varint.
   *
   * @param out the buffer
   * @param value the value
   */
  public static void write(ByteWriter out, long value)
  {
    long rest = (value << 1) ^ (value >> 63);
    while ((rest & ~0x7FL) != 0)
    {
      out.writeByte((byte) (rest | 0x80));
      rest >>>= 7;
    }
    out.writeByte((byte) rest);
  }
}
