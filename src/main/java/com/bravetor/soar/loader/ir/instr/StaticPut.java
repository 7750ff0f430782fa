package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.model.key.FieldKey;

/**
 * A static field write: <code>field = value</code>.
 */
public class StaticPut extends Step
{
  /** The field. */
  public FieldKey field;

  /** The value. */
  public Literal value;

  /**
   * @param field the field
   * @param value the value
   * @param pos the bytecode offset, or -1
   */
  public StaticPut(FieldKey field, Literal value, int pos)
  {
    super(pos);
    this.field = field;
    this.value = value;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitStaticPut(this);
  }
}
