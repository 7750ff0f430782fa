package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.Statement;

/**
 * The jump that ends a block.
 */
public class Goto extends Step
{
  private Statement target;

  /**
   * @param pos the bytecode offset, or -1
   */
  public Goto(int pos)
  {
    super(pos);
  }

  /**
   * @param target the block jumped to
   */
  public void setTarget(Statement target)
  {
    this.target = target;
  }

  /**
   * @return the block jumped to (the default of a switch)
   */
  public Statement target()
  {
    return target;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitGoto(this);
  }
}
