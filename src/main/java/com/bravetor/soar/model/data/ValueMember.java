package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * A field value as the immutables loader defines it: a {@link LiteralField}.
 */
public class ValueMember extends LiteralField
{
  /**
   * Create the definition, as the immutables loader reads it.
   *
   * @param location the place of the definition
   * @param owner the class that declares the field, or <code>null</code>
   * @param name the name of the field, interned
   * @param value the literal
   */
  public ValueMember(Location location, @Nullable TypeKey owner, byte[] name, StringValue value)
  {
    // Only a StringValue is accepted here, although LiteralField takes any LiteralValue.
    super(location, owner, name, value);
  }
}
