package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.ArrayType;

/**
 * An array allocation: <code>dest = new ref[length]</code>.
 */
public class NewArray extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The length. */
  public Literal length;

  /** The array type. */
  public ArrayType ref;

  /**
   * @param dest the destination
   * @param length the length
   * @param pos the bytecode offset, or -1
   * @param ref the array type
   */
  public NewArray(TempRef dest, Literal length, int pos, ArrayType ref)
  {
    super(pos);
    this.dest = dest;
    this.length = length;
    this.ref = ref;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitNewArray(this);
  }
}
