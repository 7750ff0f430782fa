package com.bravetor.soar.util;

/**
 * A vector of bits, stored 8 to a byte, the first bit in the lowest bit of the first byte.
 */
public class BitWriter
{
  /** The bits. */
  private final byte[] bytes;

  /**
   * Create a vector of clear bits.
   *
   * @param bitCount the number of bits
   */
  public BitWriter(int bitCount)
  {
    this.bytes = new byte[byteCount(bitCount)];
  }

  /**
   * @param bits a number of bits
   * @return the number of bytes that hold them
   */
  public static int byteCount(int bits)
  {
    return (bits + 7) >> 3;
  }

  /** Set or clear a bit. */
  public void set(int index, boolean value)
  {
    int mask = 1 << (index & 7);
    bytes[index >> 3] = (byte) (value ? bytes[index >> 3] | mask : bytes[index >> 3] & ~mask);
  }

  /**
   * @return the bytes of the vector
   */
  public byte[] bytes()
  {
    return bytes;
  }
}
