package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * The length of an array: <code>dest = array.length</code>.
 */
public class ArrayLength extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The array. */
  public Literal array;

  /**
   * @param dest the destination
   * @param array the array
   * @param pos the bytecode offset, or -1
   */
  public ArrayLength(TempRef dest, Literal array, int pos)
  {
    super(pos);
    this.dest = dest;
    this.array = array;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitArrayLength(this);
  }
}
