// Stand-in for the IS2T ELF library: a symbol of an ELF file.
package com.is2t.elf.model;

import com.is2t.asm.reloc.Symbol;

/**
 * A symbol of an ELF file.
 */
public class ElfSymbol extends Symbol
{
  /** The section the writer placed the symbol in, or null if not placed yet. */ public ElfSymbol target;

  /**
   * Creates an undefined symbol.
   *
   * @param name the name
   */
  public ElfSymbol(String name)
  {
    super(name);
  }
}
