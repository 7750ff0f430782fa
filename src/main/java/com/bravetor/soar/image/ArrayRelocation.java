package com.bravetor.soar.image;

import com.bravetor.soar.model.ArrayInstruction;
import com.bravetor.soar.model.key.ArrayType;

/**
 * The allocation of an array, at its opcode.
 */
public class ArrayRelocation extends ArrayInstruction implements Relocation
{
  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param array the array
   */
  public ArrayRelocation(int position, ArrayType array)
  {
    super(array);
    this.position = position;
  }

  @Override
  public int position()
  {
    return position;
  }
}
