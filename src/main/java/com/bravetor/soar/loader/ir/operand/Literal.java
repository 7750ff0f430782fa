package com.bravetor.soar.loader.ir.operand;

import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * An operand of a step: a temp, a local label or a constant.
 */
public abstract class Literal
{
  /** The type code of the value (3 reference, 4..11 the primitives). */
  public byte kind;

  /**
   * @param kind the type code of the value
   */
  protected Literal(byte kind)
  {
    this.kind = kind;
  }

  /**
   * @return whether the operand is a constant
   */
  public boolean isConstant()
  {
    return false;
  }

  /**
   * @return whether the operand is a local label
   */
  public boolean isLabel()
  {
    return false;
  }

  /**
   * Call the visit method of this operand.
   *
   * @param v the visitor
   */
  public abstract void accept(InstructionVisitor v);
}
