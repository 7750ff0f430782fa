package com.bravetor.soar.image;

import com.bravetor.soar.model.LiteralInstruction;

/**
 * A string literal, at its opcode; the literal is the value.
 */
public class StringRelocation extends LiteralInstruction implements Relocation
{
  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param string the string
   */
  public StringRelocation(int position, String string)
  {
    super(string);
    this.position = position;
  }

  @Override
  public int position()
  {
    return position;
  }
}
