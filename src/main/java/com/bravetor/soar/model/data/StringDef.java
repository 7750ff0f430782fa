package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * A string as the immutables loader defines it: a {@link StringBlock}.
 */
public class StringDef extends StringBlock
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param id the id
   * @param isPrivate whether the id stays out of the exported tables
   * @param type the string class
   * @param value the text
   */
  public StringDef(Location location, String id, boolean isPrivate, TypeKey type, String value)
  {
    super(location, id, isPrivate, type, value);
  }
}
