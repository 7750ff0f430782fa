package com.bravetor.soar.model.element;

import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.support.NameProvider;

/**
 * The cause of a string that is the key of a named member reference.
 */
public class NamedStringValue implements Origin
{
  /** The name of the member reference. */
  private final String name;

  /**
   * Create the cause.
   *
   * @param name the name of the member reference
   */
  public NamedStringValue(String name)
  {
    this.name = name;
  }

  @Override
  public String describe(NameProvider namer)
  {
    return "key of " + name;
  }
}
