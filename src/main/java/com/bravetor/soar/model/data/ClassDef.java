package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.is2t.product.error.Location;

/**
 * A class object as the immutables loader defines it: an {@link ExternalBlock}.
 */
public class ClassDef extends ExternalBlock
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param id the id
   * @param isPrivate whether the id stays out of the exported tables
   * @param type the class of the object
   * @param referencedType the type whose class object this is
   */
  public ClassDef(Location location, String id, boolean isPrivate, TypeKey type, TypeRef referencedType)
  {
    super(location, id, isPrivate, type, referencedType);
  }
}
