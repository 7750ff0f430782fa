package com.bravetor.soar.image;

import com.bravetor.soar.model.FieldInstruction;
import com.bravetor.soar.model.key.FieldKey;

/**
 * An access to an instance field, at its opcode.
 */
public class FieldRelocation extends FieldInstruction implements Relocation
{
  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param field the field
   */
  public FieldRelocation(int position, FieldKey field)
  {
    super(field);
    this.position = position;
  }

  @Override
  public int position()
  {
    return position;
  }
}
