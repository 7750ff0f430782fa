package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.ir.instr.Expression;

/**
 * The nesting of a call in the outgoing area of an enclosing call.
 */
public class CallInfo
{
  /** The number of arguments of the enclosing call that are already in place. */
  public int count;

  /** The enclosing call. */
  public Expression next;

  /** The words of the outgoing area already used, per slot. */
  public int[] slots;
}
