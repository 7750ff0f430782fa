package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.FieldKey;

/**
 * A static field read: <code>dest = field</code>.
 */
public class StaticGet extends Step
{
  /** The destination. */
  public TempRef dest;

  /** The field. */
  public FieldKey field;

  /**
   * @param dest the destination
   * @param field the field
   * @param pos the bytecode offset, or -1
   */
  public StaticGet(TempRef dest, FieldKey field, int pos)
  {
    super(pos);
    this.dest = dest;
    this.field = field;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitStaticGet(this);
  }
}
