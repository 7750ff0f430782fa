package com.bravetor.soar.loader.descriptors;

import java.nio.file.Path;

/**
 * An input resource of the loaders, by its path.
 */
public class SchemaEntry
{
  /** The path of the resource. */
  private final Path path;

  /**
   * @param path the path of the resource
   */
  public SchemaEntry(Path path)
  {
    this.path = path;
  }

  /**
   * @return the path of the resource
   */
  public Path getPath()
  {
    return path;
  }

  /**
   * @return the name of the resource for the messages: its path
   */
  public String getName()
  {
    return path.toString();
  }
}
