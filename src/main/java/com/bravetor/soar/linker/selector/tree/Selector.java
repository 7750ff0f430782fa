package com.bravetor.soar.linker.selector.tree;

import com.bravetor.soar.model.TypeDef;
import com.is2t.elf.model.ElfSymbol;

/**
 * The selector of a type: the run-time descriptor that object headers refer to, through its symbol.
 */
public class Selector
{
  /** The root selector, which every selector descends from; <code>null</code> for the root itself. */
  protected final Selector root;

  /** The symbol of the descriptor. */
  private final ElfSymbol symbol;

  /**
   * Create the selector of a type.
   *
   * @param root the root selector
   * @param type the type
   */
  public Selector(Selector root, TypeDef type)
  {
    this(root, type.getKey().toString());
  }

  /**
   * Create a selector.
   *
   * @param root the root selector
   * @param name the name of the type
   */
  protected Selector(Selector root, String name)
  {
    this.root = root;
    this.symbol = new ElfSymbol("selector " + name);
  }

  /**
   * @return the symbol of the descriptor
   */
  public ElfSymbol getSymbol()
  {
    return symbol;
  }
}
