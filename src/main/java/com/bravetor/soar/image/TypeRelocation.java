package com.bravetor.soar.image;

import com.bravetor.soar.model.TypeInstruction;
import com.bravetor.soar.model.key.TypeRef;

/**
 * A use of a type, at its opcode or at the range that catches it.
 */
public class TypeRelocation extends TypeInstruction implements Relocation
{
  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param type the type
   */
  public TypeRelocation(int position, TypeRef type)
  {
    super(type);
    this.position = position;
  }

  @Override
  public int position()
  {
    return position;
  }
}
