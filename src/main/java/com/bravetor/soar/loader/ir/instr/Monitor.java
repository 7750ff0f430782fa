package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A monitor enter or exit.
 */
public class Monitor extends Step
{
  /** The locked object. */
  public Literal object;

  /** True for an enter, false for an exit. */
  public boolean enter;

  /**
   * @param object the locked object
   * @param enter true for an enter, false for an exit
   * @param pos the bytecode offset, or -1
   */
  public Monitor(Literal object, boolean enter, int pos)
  {
    super(pos);
    this.object = object;
    this.enter = enter;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitMonitor(this);
  }
}
