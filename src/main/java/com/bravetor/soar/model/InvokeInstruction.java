package com.bravetor.soar.model;

import com.bravetor.soar.model.key.MethodKey;

/**
 * A call, resolved at link time.
 */
public abstract class InvokeInstruction implements Instruction
{
  /** The method. */
  private final MethodKey method;

  /**
   * @param method the method
   */
  protected InvokeInstruction(MethodKey method)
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
    visitor.visitInvoke(this);
  }
}
