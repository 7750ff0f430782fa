package com.bravetor.soar.model;

import com.bravetor.soar.model.key.TypeRef;

/**
 * A use of a type or an array type.
 */
public abstract class TypeInstruction implements Instruction
{
  /** The type. */
  private final TypeRef type;

  /**
   * @param type the type
   */
  protected TypeInstruction(TypeRef type)
  {
    this.type = type;
  }

  /**
   * @return the type
   */
  public TypeRef getType()
  {
    return type;
  }

  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitType(this);
  }
}
