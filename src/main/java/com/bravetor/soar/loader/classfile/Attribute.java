package com.bravetor.soar.loader.classfile;

/**
 * An attribute of a method, as stored in the class file.
 */
public class Attribute
{
  /** The interned name. */
  public byte[] name;

  /** The bytes of the value. */
  public byte[] value;

  /**
   * @param name the interned name
   * @param value the bytes of the value
   */
  public Attribute(byte[] name, byte[] value)
  {
    this.name = name;
    this.value = value;
  }
}
