package com.bravetor.soar.image;

import com.bravetor.soar.model.InvokeInstruction;
import com.bravetor.soar.model.key.MethodKey;

/**
 * An ordinary call, resolved at link time, at its opcode.
 */
public class DeferredCall extends InvokeInstruction implements Relocation
{
  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param method the method
   */
  public DeferredCall(int position, MethodKey method)
  {
    super(method);
    this.position = position;
  }

  @Override
  public int position()
  {
    return position;
  }
}
