package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Label;

/**
 * A read of a local label.
 */
public class Load extends Step
{
  /** The local. */
  public Label source;

  /**
   * @param source the local
   * @param pos the bytecode offset, or -1
   */
  public Load(Label source, int pos)
  {
    super(pos);
    this.source = source;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitLoad(this);
  }
}
