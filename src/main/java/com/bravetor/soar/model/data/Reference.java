package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A reference to an immutable: through a symbol, or by an id not yet resolved.
 */
public class Reference
{
  /** The symbol, or <code>null</code> while unresolved. */
  @Nullable
  private SymbolDefinition symbol;

  /** The id. */
  private final String symbolName;

  /**
   * Create a resolved reference.
   *
   * @param symbol the symbol
   */
  public Reference(SymbolDefinition symbol)
  {
    this.symbol = symbol;
    // The id is taken from the symbol once, at creation, and a later resolve never changes it.
    this.symbolName = symbol.getName();
  }

  /**
   * Create a reference to an id, resolved later.
   *
   * @param symbolName the id
   */
  public Reference(String symbolName)
  {
    this.symbol = null;
    this.symbolName = symbolName;
  }

  /**
   * Resolve the id.
   *
   * @param symbol the symbol of the id
   */
  public void resolve(SymbolDefinition symbol)
  {
    // Only the symbol changes here; the id stays the one given at creation.
    this.symbol = symbol;
  }

  /**
   * @return whether the symbol is known
   */
  public boolean isResolved()
  {
    return symbol != null;
  }

  /**
   * @return the block of the symbol, or <code>null</code> for <code>null</code> or while unresolved
   */
  @Nullable
  public DataBlock getBlock()
  {
    // Null covers both an unresolved reference and a symbol of the null reference; isResolved
    // tells the two apart.
    return symbol == null ? null : symbol.getBlock();
  }

  /**
   * @return the id
   */
  public String getSymbolName()
  {
    return symbolName;
  }
}
