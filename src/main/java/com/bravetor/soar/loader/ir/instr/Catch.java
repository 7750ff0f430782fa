package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * The entry of a handler: it defines the caught exception.
 */
public class Catch extends Step
{
  /** The temp of the exception. */
  public TempRef dest;

  /**
   * @param dest the temp of the exception
   * @param blockStart the bytecode offset of the handler
   */
  public Catch(TempRef dest, int blockStart)
  {
    super(blockStart);
    this.dest = dest;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitCatch(this);
  }
}
