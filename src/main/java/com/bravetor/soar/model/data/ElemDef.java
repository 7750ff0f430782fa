package com.bravetor.soar.model.data;

import com.is2t.product.error.Location;

/**
 * An array element as the immutables loader defines it: a {@link LiteralElement}.
 */
public class ElemDef extends LiteralElement
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param value the literal
   */
  public ElemDef(Location location, StringValue value)
  {
    super(location, value);
  }
}
