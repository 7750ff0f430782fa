package com.bravetor.soar.support;

import com.bravetor.soar.util.NameEncoder;
import com.bravetor.util.ExecutionContext;

/**
 * The namer of a linker: its names and its naming policy.
 */
public class Namer extends NameEncoder implements NamingPolicy
{
  /**
   * Create a namer.
   *
   * @param runtime the runtime of the run
   */
  public Namer(ExecutionContext runtime)
  {
  }
}
