package com.bravetor.soar.model;

import com.bravetor.soar.model.key.ArrayType;

/**
 * A use of an array type.
 */
public abstract class ArrayInstruction implements Instruction
{
  /** The array type. */
  private final ArrayType arrayType;

  /**
   * @param arrayType the array type
   */
  protected ArrayInstruction(ArrayType arrayType)
  {
    this.arrayType = arrayType;
  }

  /**
   * @return the array type
   */
  public ArrayType getArrayType()
  {
    return arrayType;
  }

  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitArray(this);
  }
}
