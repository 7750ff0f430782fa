package com.bravetor.soar.loader.model;

import com.bravetor.soar.loader.classfile.MethodInfo;

/**
 * An operation with a result type.
 */
public abstract class Operation
{
  /** The result type. */
  public MethodInfo.ArgType returnType;

  /**
   * @return whether the result is void
   */
  public boolean isVoid()
  {
    return returnType.type == 12;
  }
}
