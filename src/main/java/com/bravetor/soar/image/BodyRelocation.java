package com.bravetor.soar.image;

import com.bravetor.soar.model.ClassFileReference;

/**
 * The bytecode body of the method, at the 32-bit slot that receives its address.
 */
public class BodyRelocation extends ClassFileReference implements Relocation
{
  /** The bytecode. */
  public final byte[] body;

  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param body the bytecode
   */
  public BodyRelocation(int position, byte[] body)
  {
    this.position = position;
    this.body = body;
  }

  @Override
  public int position()
  {
    return position;
  }
}
