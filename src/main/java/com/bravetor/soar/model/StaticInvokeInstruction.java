package com.bravetor.soar.model;

import com.bravetor.soar.model.key.MethodKey;

/**
 * A call bound to a native.
 */
public abstract class StaticInvokeInstruction implements Instruction
{
  /** The method. */
  private final MethodKey method;

  /**
   * @param method the method
   */
  protected StaticInvokeInstruction(MethodKey method)
  {
    this.method = method;
  }

  /**
   * @return the method
   */
  public MethodKey getMethodKey()
  {
    return method;
  }

  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitStaticInvoke(this);
  }
}
