package com.bravetor.soar.model.key;

import com.bravetor.soar.support.NameProvider;

/**
 * A cause that is a call from a method.
 */
public class Invocation implements Origin
{
  /** The calling method. */
  private final MethodKey caller;

  /**
   * Create the cause of a call.
   *
   * @param caller the calling method
   */
  public Invocation(MethodKey caller)
  {
    this.caller = caller;
  }

  @Override
  public String describe(NameProvider namer)
  {
    return "invoked by " + namer.encode(caller);
  }
}
