package com.bravetor.soar.linker;

import com.bravetor.soar.model.key.ArrayType;

/**
 * A selected array type.
 */
public class BlockInfo
{
  /** The array type. */
  private final ArrayType arrayType;

  /**
   * @param arrayType the array type
   */
  public BlockInfo(ArrayType arrayType)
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
}
