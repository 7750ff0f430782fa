package com.bravetor.soar.model.types;

import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.support.NameProvider;

/**
 * A cause that is a source document.
 */
public class SourceName implements Origin
{
  /** The path of the document. */
  private final String path;

  /**
   * Create the cause of a document.
   *
   * @param path the path of the document
   */
  public SourceName(String path)
  {
    this.path = path;
  }

  /**
   * @return the path of the document
   */
  public String getPath()
  {
    return path;
  }

  @Override
  public String describe(NameProvider namer)
  {
    return path;
  }
}
