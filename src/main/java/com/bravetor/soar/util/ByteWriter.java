package com.bravetor.soar.util;

import com.bravetor.soar.model.refs.ConstantPool;

import java.util.Arrays;

/**
 * A growable byte buffer with a fixed byte order. Seeking back and writing overwrites; nothing is truncated.
 */
public class ByteWriter
{
  /** The format of the buffer. */
  public final Format format;

  /** This buffer, which carries its key registry. */
  public final ByteWriter buffer = this;

  /** The key registry of the keys that the bytes refer to, or null. */
  private final ConstantPool constantPool;

  /** The bytes. */
  private byte[] bytes;

  /** The write position. */
  private int position;

  /** The number of bytes written. */
  private int size;

  /**
   * Create a buffer.
   *
   * @param capacity the initial capacity
   * @param bigEndian the byte order
   */
  public ByteWriter(int capacity, boolean bigEndian)
  {
    this(capacity, bigEndian, null);
  }

  /**
   * Create a little-endian buffer of encoded code.
   *
   * @param capacity the initial capacity
   * @param constantPool the key registry of the keys that the bytes refer to
   */
  public ByteWriter(int capacity, ConstantPool constantPool)
  {
    this(capacity, false, constantPool);
  }

  private ByteWriter(int capacity, boolean bigEndian, ConstantPool constantPool)
  {
    this.bytes = new byte[capacity];
    this.format = new Format(bigEndian);
    this.constantPool = constantPool;
  }

  /**
   * @return the key registry of the keys that the bytes refer to
   */
  public ConstantPool constantPool()
  {
    return constantPool;
  }

  /** Empty the buffer. */
  public void reset()
  {
    position = 0;
    size = 0;
  }

  /**
   * @return the write position
   */
  public int position()
  {
    return position;
  }

  /**
   * Move the write position.
   *
   * @param position the new position, at most the number of bytes written
   */
  public void seek(int position)
  {
    assert position <= size;
    this.position = position;
  }

  /** Write a byte. */
  public void writeByte(byte value)
  {
    if (position == bytes.length)
      bytes = Arrays.copyOf(bytes, bytes.length * 2 + 16);
    bytes[position++] = value;
    size = Math.max(size, position);
  }

  /** Write a 16-bit value. */
  public void writeChar(char value)
  {
    writeValue(value, 2);
  }

  /** Write a 32-bit value. */
  public void writeInt(int value)
  {
    writeValue(value, 4);
  }

  /** Write bytes. */
  public void writeBytes(byte[] values)
  {
    for (byte value : values)
      writeByte(value);
  }

  /**
   * Write a zero byte.
   *
   * @return its position
   */
  public int reserveByte()
  {
    writeByte((byte) 0);
    return position - 1;
  }

  /**
   * Write a zero 16-bit value.
   *
   * @return its position
   */
  public int reserveChar()
  {
    writeChar((char) 0);
    return position - 2;
  }

  /**
   * Write zero bytes.
   *
   * @param count the number of bytes
   * @return the position of the first one
   */
  public int reserve(int count)
  {
    for (int i = 0; i < count; i++)
      writeByte((byte) 0);
    return position - count;
  }

  /**
   * Write a zero 32-bit value.
   *
   * @return its position
   */
  public int reserveInt()
  {
    writeInt(0);
    return position - 4;
  }

  /** Write a 32-bit value at a position, without moving. */
  public void writeIntAt(int value, int at)
  {
    int old = position;
    seek(at);
    writeInt(value);
    position = old;
  }

  /** Write a byte at a position, without moving. */
  public void patchByte(byte value, int at)
  {
    assert at < size;
    bytes[at] = value;
  }

  /** Write a 16-bit value at a position, without moving. */
  public void patchChar(char value, int at)
  {
    int old = position;
    seek(at);
    writeChar(value);
    position = old;
  }

  /** Write bytes at a position, without moving. */
  public void patchBytes(byte[] values, int at)
  {
    assert at + values.length <= size;
    System.arraycopy(values, 0, bytes, at, values.length);
  }

  /**
   * @return the bytes written
   */
  public byte[] toBytes()
  {
    return Arrays.copyOf(bytes, size);
  }

  private void writeValue(long value, int width)
  {
    for (int i = 0; i < width; i++)
      writeByte((byte) (value >> 8 * (format.bigEndian ? width - 1 - i : i)));
  }

  /**
   * The byte order and alignment of a buffer.
   */
  public static class Format
  {
    /** The byte order. */
    private final boolean bigEndian;

    Format(boolean bigEndian)
    {
      this.bigEndian = bigEndian;
    }

    /**
     * @return the byte-order mark, 0x01020304: written in the order of the buffer, it shows that order
     */
    public int getMarker()
    {
      return 0x01020304;
    }

    /**
     * @param position a position
     * @return how far the position is past a 32-bit boundary
     */
    public int misalignment(int position)
    {
      return position & 3;
    }
  }
}
