package com.bravetor.soar.pool;

import java.nio.charset.StandardCharsets;

/**
 * A class file written in the classes section: its bytes and its name.
 */
public class ClassData
{
  private final byte[] bytes;
  private final ClassName name;

  /**
   * Create a class file.
   *
   * @param bytes the bytes of the class file
   * @param name the name of the class
   */
  public ClassData(byte[] bytes, ClassName name)
  {
    this.bytes = bytes;
    this.name = name;
  }

  /**
   * @return the bytes of the class file
   */
  public byte[] getBytes()
  {
    return bytes;
  }

  /**
   * @return the name of the class
   */
  public ClassName getName()
  {
    return name;
  }

  /**
   * @return the number of bytes of the class file
   */
  public int getLength()
  {
    return bytes.length;
  }

  /**
   * @return the name of the symbol of the class file: its name
   */
  @Override
  public String toString()
  {
    return "_soar_classfile_" + new String(name.path, StandardCharsets.UTF_8);
  }
}
