package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.ArrayType;
import com.is2t.product.error.Location;

/**
 * An array as the immutables loader defines it: an {@link ArrayBlock}.
 */
public class ArrayDef extends ArrayBlock
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param id the id
   * @param isPrivate whether the id stays out of the exported tables
   * @param type the array type
   * @param elements the elements
   */
  public ArrayDef(Location location, String id, boolean isPrivate, ArrayType type, ArrayElement[] elements)
  {
    super(location, id, isPrivate, type, elements);
  }
}
