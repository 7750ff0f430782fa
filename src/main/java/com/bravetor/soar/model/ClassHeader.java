package com.bravetor.soar.model;

import com.is2t.asm.reloc.Symbol;

/**
 * The two references at the head of an application image.
 */
public class ClassHeader
{
  /** The first reference. */
  private final Symbol primary;

  /** The second reference. */
  private final Symbol secondary;

  /**
   * @param primary the first reference
   * @param secondary the second reference
   */
  public ClassHeader(Symbol primary, Symbol secondary)
  {
    this.primary = primary;
    this.secondary = secondary;
  }

  /**
   * @return the first reference
   */
  public Symbol getPrimaryReference()
  {
    return primary;
  }

  /**
   * @return the second reference
   */
  public Symbol getSecondaryReference()
  {
    return secondary;
  }
}
