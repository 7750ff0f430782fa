package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.is2t.product.error.Location;

/**
 * An immutable that the image holds elsewhere: the class object of a type.
 */
public class ExternalBlock extends DataBlock
{
  /** The class of the object. */
  private final TypeKey type;

  /** The type whose class object this is. */
  private final TypeRef target;

  /**
   * Create a class object.
   *
   * @param location the place of the definition
   * @param name the id
   * @param internal whether the name stays out of the exported tables
   * @param type the class of the object
   * @param target the type whose class object this is
   */
  public ExternalBlock(Location location, String name, boolean internal, TypeKey type, TypeRef target)
  {
    super(location, name, internal);
    this.type = type;
    this.target = target;
  }

  @Override
  public TypeKey getType()
  {
    return type;
  }

  /**
   * @return the type whose class object this is
   */
  public TypeRef getTarget()
  {
    return target;
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitExternal(this);
  }
}
