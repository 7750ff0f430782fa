package com.bravetor.soar.model.key;

import com.bravetor.soar.support.NameProvider;

/**
 * The causes that lie in the tool itself.
 */
public enum Origins implements Origin
{
  /** Named by the tool. */
  INTERNAL;

  @Override
  public String describe(NameProvider namer)
  {
    return "internal";
  }
}
