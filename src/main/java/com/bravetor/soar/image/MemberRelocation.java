package com.bravetor.soar.image;

import com.bravetor.soar.model.FieldInstruction;
import com.bravetor.soar.model.key.FieldKey;

/**
 * An access to a static field, at its opcode.
 */
public class MemberRelocation extends FieldInstruction implements Relocation
{
  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param field the field
   */
  public MemberRelocation(int position, FieldKey field)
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
