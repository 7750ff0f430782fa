package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * An array element write: <code>array[index] = value</code>.
 */
public class ArrayStore extends Step
{
  /** The array. */
  public Literal array;

  /** The index. */
  public Literal index;

  /** The value. */
  public Literal value;

  /** The type code of the element. */
  public byte type;

  /**
   * @param array the array
   * @param index the index
   * @param value the value
   * @param type the type code of the element
   * @param pos the bytecode offset, or -1
   */
  public ArrayStore(Literal array, Literal index, Literal value, byte type, int pos)
  {
    super(pos);
    this.array = array;
    this.index = index;
    this.value = value;
    this.type = type;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitArrayStore(this);
  }
}
