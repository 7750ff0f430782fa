package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A throw.
 */
public class Throw extends Step
{
  /** The thrown object. */
  public Literal value;

  /**
   * @param value the thrown object
   * @param pos the bytecode offset, or -1
   */
  public Throw(Literal value, int pos)
  {
    super(pos);
    this.value = value;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitThrow(this);
  }
}
