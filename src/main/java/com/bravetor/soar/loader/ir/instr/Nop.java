package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * A step that does nothing; the passes put it in place of a step they remove.
 */
public class Nop extends Step
{
  /**
   * Create an empty step.
   */
  public Nop()
  {
    super(-1);
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitNop(this);
  }
}
