package com.bravetor.soar.pool;

/**
 * A primitive type of the constant pool: its type code and its one-character descriptor.
 */
public class IntEntry extends NameEntry
{
  /** The type code. */ public final int value;

  /**
   * Create an entry.
   *
   * @param value the type code
   * @param bytes the encoded descriptor
   */
  public IntEntry(int value, byte[] bytes)
  {
    super(bytes, null);
    this.value = value;
  }
}
