package com.bravetor.soar.loader.encoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes and reads values at absolute addresses of a section, in the byte order of the target.
 */
public class BufferHandle
{
  /** The view of the section bytes. */
  private final ByteBuffer bytes;

  /**
   * Create a handle over the bytes of a section.
   *
   * @param data the bytes; an address is an index in them
   * @param bigEndian the byte order of the target
   */
  public BufferHandle(byte[] data, boolean bigEndian)
  {
    this.bytes = ByteBuffer.wrap(data).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
  }

  /** Write a byte at an address. */
  public void putByte(int address, byte value)
  {
    bytes.put(address, value);
  }

  /** Write a 16-bit value at an address. */
  public void putShort(int address, short value)
  {
    bytes.putShort(address, value);
  }

  /** Write a 32-bit value at an address. */
  public void putInt(int address, int value)
  {
    bytes.putInt(address, value);
  }

  /** Write a 64-bit value at an address. */
  public void putLong(int address, long value)
  {
    bytes.putLong(address, value);
  }

  /** Read the 32-bit value at an address. */
  public int intAt(int address)
  {
    return bytes.getInt(address);
  }
}
