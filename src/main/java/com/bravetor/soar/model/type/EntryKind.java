package com.bravetor.soar.model.type;

import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.support.NameProvider;

/**
 * The kinds of string table entries.
 */
public enum EntryKind implements Origin
{
  /** The name of an immutable. */
  SYMBOL;

  @Override
  public String describe(NameProvider namer)
  {
    return "symbol";
  }
}
