package com.bravetor.soar.model.data;

import com.is2t.product.error.Location;

/**
 * An element reference as the immutables loader defines it: a {@link PointerElement} to an id.
 */
public class RefElemDef extends PointerElement
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param ref the id of the immutable referred to
   */
  public RefElemDef(Location location, String ref)
  {
    super(location, ref);
  }
}
