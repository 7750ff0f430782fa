package com.bravetor.soar.loader.ir.operand;

import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * A constant of a primitive type or a null reference. Floats and doubles hold their bits.
 */
public class IntConstant extends Literal
{
  /** The value, or the bits of a float or double. */
  public long value;

  /**
   * @param kind the type code of the value
   * @param value the value
   */
  public IntConstant(byte kind, long value)
  {
    super(kind);
    this.value = value;
  }

  @Override
  public boolean isConstant()
  {
    return true;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitIntConstant(this);
  }
}
