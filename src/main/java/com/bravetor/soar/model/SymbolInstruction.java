package com.bravetor.soar.model;

/**
 * A reference to a native symbol.
 */
public class SymbolInstruction implements Instruction
{
  /** The name of the symbol. */
  public final String symbol;

  /**
   * @param symbol the name of the symbol
   */
  public SymbolInstruction(String symbol)
  {
    this.symbol = symbol;
  }

  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitSymbol(this);
  }
}
