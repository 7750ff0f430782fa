// Stand-in for the IS2T assembler library: a relocatable symbol.
package com.is2t.asm.reloc;

/**
 * A symbol, defined at {@link #value} bytes from its base: the symbol of a section, or another
 * symbol. A symbol without a base is undefined, or is the symbol of a section itself.
 */
public class Symbol
{
  /** The name, or null for the symbol of a section. */ public final String name;
  /** The offset from the base. */ public int value;
  /** The offset inside the block being written, added when the writer defines the symbol. */ public int offset;
  /** The size in bytes. */ public int size;
  /** Whether the symbol is global; a stripped output keeps only the global ones. */ public boolean global;
  private Symbol base;

  /**
   * Creates an undefined symbol.
   *
   * @param name the name
   */
  public Symbol(String name)
  {
    this.name = name;
  }

  /**
   * Gets the base.
   *
   * @return the symbol this one is relative to, or null if undefined
   */
  public Symbol getBase()
  {
    return base;
  }

  /**
   * Defines the symbol at an offset from a base.
   *
   * @param base the symbol of a section, or another symbol
   * @param value the offset from the base
   */
  public void define(Symbol base, int value)
  {
    this.base = base;
    this.value = value;
  }
}
