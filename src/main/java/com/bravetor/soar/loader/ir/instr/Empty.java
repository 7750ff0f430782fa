package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.TypeKey;

/**
 * An object allocation: <code>dest = new className</code>.
 */
public class Empty extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The class. */
  public TypeKey className;

  /**
   * @param dest the destination
   * @param className the class
   * @param pos the bytecode offset, or -1
   */
  public Empty(TempRef dest, TypeKey className, int pos)
  {
    super(pos);
    this.dest = dest;
    this.className = className;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitNew(this);
  }
}
