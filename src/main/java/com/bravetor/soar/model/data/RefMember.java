package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * A field reference as the immutables loader defines it: a {@link PointerField} to an id.
 */
public class RefMember extends PointerField
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param owner the class that declares the field, or <code>null</code>
   * @param name the name of the field, interned
   * @param ref the id of the immutable referred to
   */
  public RefMember(Location location, @Nullable TypeKey owner, byte[] name, String ref)
  {
    // This uses the id constructor, so the reference stays unresolved until resolve is called.
    super(location, owner, name, ref);
  }
}
