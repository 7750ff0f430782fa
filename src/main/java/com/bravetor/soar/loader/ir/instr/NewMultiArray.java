package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.ArrayType;

/**
 * A multi-dimensional array allocation: <code>dest = new ref[dims...]</code>.
 */
public class NewMultiArray extends Expression
{
  /** The destination. */
  public TempRef dest;

  /** The lengths of the allocated dimensions. */
  public Literal[] dims;

  /** The array type. */
  public ArrayType ref;

  /**
   * @param dest the destination
   * @param dims the lengths of the allocated dimensions
   * @param pos the bytecode offset
   * @param ref the array type
   */
  public NewMultiArray(TempRef dest, Literal[] dims, int pos, ArrayType ref)
  {
    super(pos);
    this.dest = dest;
    this.dims = dims;
    this.ref = ref;
  }

  @Override
  public boolean isInvoke()
  {
    return false;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitNewMultiArray(this);
  }
}
