/*
 * Stand-in for the IS2T product error library: a position in a source document.
 */
package com.is2t.product.error;

/**
 * A position in a source: its name, line and column.
 */
public class Location
{
  /** The name of the source. */
  public String source;

  /** The line, or 0 when unknown. */
  public int line;

  /** The column, or 0 when unknown. */
  public int column;

  /**
   * Create a location at the start of a source.
   *
   * @param source the name of the source
   */
  public Location(String source)
  {
    this.source = source;
  }

  @Override
  public String toString()
  {
    return source + ':' + line + ':' + column;
  }
}
