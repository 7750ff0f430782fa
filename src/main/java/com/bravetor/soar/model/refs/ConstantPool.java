package com.bravetor.soar.model.refs;

import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.support.NameProvider;

/**
 * The key registry of a class or method: the cause of the keys it creates.
 */
public class ConstantPool implements Origin
{
  /** The name of the class or method. */
  private final String name;

  /**
   * Create a key registry.
   *
   * @param name the name of the class or method
   */
  public ConstantPool(String name)
  {
    this.name = name;
  }

  @Override
  public String describe(NameProvider namer)
  {
    return name;
  }
}
