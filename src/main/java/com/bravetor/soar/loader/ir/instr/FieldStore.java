package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.model.key.FieldKey;

/**
 * A field write: <code>object.field = value</code>.
 */
public class FieldStore extends Step
{
  /** The object. */
  public Literal object;

  /** The field. */
  public FieldKey field;

  /** The value. */
  public Literal value;

  /**
   * @param object the object
   * @param field the field
   * @param value the value
   * @param pos the bytecode offset, or -1
   */
  public FieldStore(Literal object, FieldKey field, Literal value, int pos)
  {
    super(pos);
    this.object = object;
    this.field = field;
    this.value = value;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitFieldStore(this);
  }
}
