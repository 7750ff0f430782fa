package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A continue (no producer).
 */
public class Continue extends Step
{
  /** The target. */
  public Literal target;

  /** The operand. */
  public Literal value;

  /**
   * @param target the target
   * @param value the operand
   * @param pos the bytecode offset, or -1
   */
  public Continue(Literal target, Literal value, int pos)
  {
    super(pos);
    this.target = target;
    this.value = value;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitContinue(this);
  }
}
