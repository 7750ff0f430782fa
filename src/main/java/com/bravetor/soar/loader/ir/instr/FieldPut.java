package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.FieldKey;

/**
 * A field read: <code>dest = object.field</code>.
 */
public class FieldPut extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The object. */
  public Literal object;

  /** The field. */
  public FieldKey field;

  /**
   * @param dest the destination
   * @param object the object
   * @param field the field
   * @param pos the bytecode offset, or -1
   */
  public FieldPut(TempRef dest, Literal object, FieldKey field, int pos)
  {
    super(pos);
    this.dest = dest;
    this.object = object;
    this.field = field;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitFieldPut(this);
  }
}
