package com.bravetor.soar.model.data;

import com.is2t.product.error.Location;

/**
 * An array element given by a reference to another immutable.
 */
public class PointerElement extends ArrayElement
{
  /** The reference. */
  private final Reference reference;

  /**
   * Create an element that refers to an id, resolved later.
   *
   * @param location the place of the definition
   * @param symbolName the id
   */
  public PointerElement(Location location, String symbolName)
  {
    super(location);
    this.reference = new Reference(symbolName);
  }

  /**
   * @return the reference
   */
  public Reference getReference()
  {
    return reference;
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitPointerElement(this);
  }
}
