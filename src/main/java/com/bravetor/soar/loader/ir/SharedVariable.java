package com.bravetor.soar.loader.ir;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A local label that a handler reads, and so is shared between a range and its handler.
 */
public class SharedVariable
{
  /** The range whose handler reads the label, or null. */
  @Nullable public Range owner;

  /**
   * @param owner the range whose handler reads the label
   */
  public SharedVariable(@Nullable Range owner)
  {
    // A null owner is accepted, and the field is public, so the range can be set later.
    this.owner = owner;
  }
}
