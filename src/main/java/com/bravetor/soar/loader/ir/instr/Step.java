package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * A step of a block body.
 */
public abstract class Step
{
  /** The bytecode offset of the step, or -1 when it has none. */
  public int position;

  /**
   * @param position the bytecode offset, or -1
   */
  protected Step(int position)
  {
    this.position = position;
  }

  /**
   * Call the visit method of this step.
   *
   * @param v the visitor
   */
  public abstract void accept(InstructionVisitor v);
}
