// Stand-in for the IS2T assembler library: a relocation.
package com.is2t.asm.reloc;

/**
 * A relocation of a section: the word at {@link #offset} refers to {@link #symbol}. The addend is
 * stored in place (REL style).
 */
public class Relocation
{
  /** The offset in the section. */ public final int offset;
  /** The referred symbol. */ public final Symbol symbol;
  /** The relocation type. */ public final int type;

  /**
   * Creates a relocation.
   *
   * @param offset the offset in the section
   * @param symbol the referred symbol
   * @param type the relocation type
   */
  public Relocation(int offset, Symbol symbol, int type)
  {
    this.offset = offset;
    this.symbol = symbol;
    this.type = type;
  }
}
