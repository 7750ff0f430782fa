package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * An immutable string.
 */
public class StringBlock extends DataBlock
{
  /** The string class. */
  private final TypeKey type;

  /** The text. */
  private final String value;

  /**
   * Create a string.
   *
   * @param location the place of the definition
   * @param name the id
   * @param internal whether the name stays out of the exported tables
   * @param type the string class
   * @param value the text
   */
  public StringBlock(Location location, String name, boolean internal, TypeKey type, String value)
  {
    super(location, name, internal);
    this.type = type;
    this.value = value;
  }

  @Override
  public TypeKey getType()
  {
    return type;
  }

  /**
   * @return the text
   */
  public String getValue()
  {
    return value;
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitString(this);
  }
}
