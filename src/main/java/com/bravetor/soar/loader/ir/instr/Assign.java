package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * A copy: <code>dest = src</code>.
 */
public class Assign extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The source. */
  public Literal src;

  /**
   * @param dest the destination
   * @param src the source
   * @param pos the bytecode offset, or -1
   */
  public Assign(TempRef dest, Literal src, int pos)
  {
    super(pos);
    this.dest = dest;
    this.src = src;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitMove(this);
  }
}
