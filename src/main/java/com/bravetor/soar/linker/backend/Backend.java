package com.bravetor.soar.linker.backend;

import com.bravetor.soar.linker.resolve.Resolver;

/**
 * The code generator of a linker, over its resolved selectors.
 */
public class Backend
{
  private final Resolver resolver;

  /**
   * Create a back end.
   *
   * @param resolver the resolver of the selectors
   */
  public Backend(Resolver resolver)
  {
    this.resolver = resolver;
  }
}
