package com.bravetor.soar.model.key;

/**
 * A reference to a class type or an array type.
 */
public interface TypeRef
{
  /**
   * @return whether this is an {@link ArrayType}, else it is a {@link TypeKey}
   */
  boolean isArray();
}
