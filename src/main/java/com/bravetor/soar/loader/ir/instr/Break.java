package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A break (no producer).
 */
public class Break extends Step
{
  /** The operand. */
  public Literal value;

  /**
   * @param value the operand
   * @param pos the bytecode offset, or -1
   */
  public Break(Literal value, int pos)
  {
    super(pos);
    this.value = value;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitBreak(this);
  }
}
