package com.bravetor.soar.model.element;

import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.support.NameProvider;

/**
 * The cause of a string that names a member reference.
 */
public class DefaultStringValue implements Origin
{
  @Override
  public String describe(NameProvider namer)
  {
    return "member reference";
  }
}
