package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * An object as the immutables loader defines it: an {@link ObjectBlock}.
 */
public class ObjectDef extends ObjectBlock
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param id the id
   * @param isPrivate whether the id stays out of the exported tables
   * @param type the class
   * @param members the values of the fields
   */
  public ObjectDef(Location location, String id, boolean isPrivate, TypeKey type, FieldValue[] members)
  {
    super(location, id, isPrivate, type, members);
  }
}
