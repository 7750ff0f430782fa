package com.bravetor.soar.model.key;

import com.bravetor.soar.support.NameProvider;

/**
 * The scopes of a symbol.
 */
public enum SymbolScope implements Origin
{
  /** A symbol local to the output. */
  LOCAL;

  @Override
  public String describe(NameProvider namer)
  {
    return "local";
  }
}
