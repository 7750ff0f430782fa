package com.bravetor.soar.loader.ir.instr;

import java.util.Arrays;

import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * The steps of a block, in order.
 */
public class Body
{
  /** The steps; the used ones are 0..last. */
  public Step[] steps = new Step[4];

  /** The index of the last step, -1 when the body is empty. */
  public int last = -1;

  /**
   * Append a step.
   *
   * @param step the step
   */
  public void add(Step step)
  {
    if (++last == steps.length)
    {
      steps = Arrays.copyOf(steps, last * 2);
    }
    steps[last] = step;
  }

  /**
   * @param v the visitor
   */
  public void accept(InstructionVisitor v)
  {
    v.visitBody(this);
  }
}
