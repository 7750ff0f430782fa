package com.bravetor.soar.model.data;

import com.is2t.product.error.Location;

/**
 * One element of an immutable array.
 */
public abstract class ArrayElement implements SourceNode
{
  /** The place of the definition. */
  private final Location location;

  /**
   * Create an element.
   *
   * @param location the place of the definition
   */
  protected ArrayElement(Location location)
  {
    this.location = location;
  }

  @Override
  public Location getLocation()
  {
    return location;
  }

  /**
   * Call the visitor method of this kind of element.
   *
   * @param visitor the visitor
   */
  public abstract void accept(BlockVisitor visitor);
}
