package com.bravetor.soar.model;

import com.bravetor.soar.model.key.FieldKey;

/**
 * An access to a field.
 */
public abstract class FieldInstruction implements Instruction
{
  /** The field. */
  private final FieldKey field;

  /**
   * @param field the field
   */
  protected FieldInstruction(FieldKey field)
  {
    this.field = field;
  }

  /**
   * @return the field
   */
  public FieldKey getFieldKey()
  {
    return field;
  }

  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitFieldAccess(this);
  }
}
