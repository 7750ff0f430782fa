package com.bravetor.soar.model;

/**
 * A reference to the class file of the method.
 */
public abstract class ClassFileReference implements Instruction
{
  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitClassFile(this);
  }
}
