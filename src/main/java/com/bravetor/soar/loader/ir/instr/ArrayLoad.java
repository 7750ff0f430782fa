package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * An array element read: <code>dest = array[index]</code>.
 */
public class ArrayLoad extends Step
{
  /** The array. */
  public Literal array;

  /** The index. */
  public Literal index;

  /** The destination. */
  public TempRef dest;

  /** The type code of the element. */
  public byte type;

  /**
   * @param array the array
   * @param index the index
   * @param dest the destination
   * @param type the type code of the element
   * @param pos the bytecode offset, or -1
   */
  public ArrayLoad(Literal array, Literal index, TempRef dest, byte type, int pos)
  {
    super(pos);
    this.array = array;
    this.index = index;
    this.dest = dest;
    this.type = type;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitArrayLoad(this);
  }
}
