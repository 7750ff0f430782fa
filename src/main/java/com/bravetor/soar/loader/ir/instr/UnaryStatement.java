package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A unary statement (no producer).
 */
public class UnaryStatement extends Step
{
  /** The operand. */
  public Literal operand;

  /**
   * @param operand the operand
   * @param pos the bytecode offset, or -1
   */
  public UnaryStatement(Literal operand, int pos)
  {
    super(pos);
    this.operand = operand;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitUnaryStatement(this);
  }
}
