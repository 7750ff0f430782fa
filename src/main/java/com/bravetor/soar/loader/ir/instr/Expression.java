package com.bravetor.soar.loader.ir.instr;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.CallInfo;

/**
 * A step that passes values in the outgoing call area: a call or a multi-dimensional array allocation.
 */
public abstract class Expression extends Step
{
  /** The enclosing call whose area this one is nested in, or null. */
  @Nullable public CallInfo info;

  /**
   * @param pos the bytecode offset
   */
  protected Expression(int pos)
  {
    // info starts null and is set from outside when the step is nested in another area.
    super(pos);
  }

  /**
   * @return whether this is an {@link Invoke}
   */
  public abstract boolean isInvoke();
}
