package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.TypeRef;

/**
 * A type test: <code>dest = object instanceof type</code>.
 */
public class InstanceOf extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The object. */
  public Literal object;

  /** The type. */
  public TypeRef type;

  /**
   * @param dest the destination
   * @param object the object
   * @param type the type
   * @param pos the bytecode offset, or -1
   */
  public InstanceOf(TempRef dest, Literal object, TypeRef type, int pos)
  {
    super(pos);
    this.dest = dest;
    this.object = object;
    this.type = type;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitInstanceOf(this);
  }
}
