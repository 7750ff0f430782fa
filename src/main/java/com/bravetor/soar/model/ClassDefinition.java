package com.bravetor.soar.model;

import com.bravetor.soar.loader.support.LoadedResource;

import java.nio.charset.StandardCharsets;

/**
 * A class file of the program, by its internal name.
 */
public class ClassDefinition
{
  /** The internal name. */
  private final byte[] path;

  /** The class file. */
  private final LoadedResource code;

  /**
   * @param path the internal name
   * @param code the class file
   */
  public ClassDefinition(byte[] path, LoadedResource code)
  {
    this.path = path;
    this.code = code;
  }

  /**
   * @return the internal name
   */
  public byte[] getPath()
  {
    return path;
  }

  /**
   * @return the class file
   */
  public LoadedResource getCode()
  {
    return code;
  }

  /**
   * @return the internal name, as a string
   */
  public String getName()
  {
    return new String(path, StandardCharsets.UTF_8);
  }
}
