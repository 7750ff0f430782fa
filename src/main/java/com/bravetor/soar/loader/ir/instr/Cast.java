package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.model.key.TypeRef;

/**
 * A checked cast of a value that stays on the stack.
 */
public class Cast extends Step
{
  /** The value. */
  public Literal operand;

  /** The type to cast to. */
  public TypeRef type;

  /**
   * @param operand the value
   * @param type the type to cast to
   * @param pos the bytecode offset, or -1
   */
  public Cast(Literal operand, TypeRef type, int pos)
  {
    super(pos);
    this.operand = operand;
    this.type = type;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitCast(this);
  }
}
