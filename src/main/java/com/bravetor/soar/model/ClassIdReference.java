package com.bravetor.soar.model;

/**
 * A reference to the identifier of a class.
 */
public abstract class ClassIdReference implements Instruction
{
  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitClassId(this);
  }
}
