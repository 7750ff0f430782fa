package com.bravetor.soar.loader.support;

import com.bravetor.soar.loader.descriptors.SchemaEntry;

/**
 * The content of an input resource.
 */
public class LoadedResource
{
  /** The resource. */
  public final SchemaEntry name;

  /** The bytes of the resource. */
  public final byte[] content;

  /**
   * @param name the resource
   * @param content the bytes of the resource
   */
  public LoadedResource(SchemaEntry name, byte[] content)
  {
    this.name = name;
    this.content = content;
  }
}
