package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.NewMultiArray;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * Computes the stack sizes of a method: per slot, the larger of its own arguments and result, and of the outgoing
 * area of its largest call.
 */
public class StackSizePass extends InstructionVisitor
{
  private int[] words;

  @Override
  public void visitCode(Code code)
  {
    // Start from the counts of the code, so that keep only raises them.
    words = code.countsFor(true);
    for (Statement block : code.statements)
    {
      block.body.accept(this);
    }
    for (int slot = 0; slot < 2; slot++)
    {
      // Four bytes per word: 3 words in a slot give 12.
      code.stackSizes()[slot] = 4 * words[slot];
    }
  }

  @Override
  public void visitBody(Body body)
  {
    // last is the index of the last step, inclusive.
    for (int i = 0; i <= body.last; i++)
    {
      body.steps[i].accept(this);
    }
  }

  @Override
  public void visitInvoke(Invoke in)
  {
    int[] area = new int[2];
    // The receiver takes one word in slot 0.
    if (in.receiver != null)
    {
      area[0]++;
    }
    add(area, in.args);
    if (in.result != null)
    {
      // The result is added to the same area as the arguments, so a call needs room for both at
      // once.
      area[Code.slotOf(in.result.kind)] += Code.widthOf(in.result.kind);
    }
    keep(area);
  }

  @Override
  public void visitNewMultiArray(NewMultiArray in)
  {
    int[] area = new int[2];
    add(area, in.dims);
    keep(area);
  }

  private static void add(int[] area, Literal[] operands)
  {
    for (Literal operand : operands)
    {
      area[Code.slotOf(operand.kind)] += Code.widthOf(operand.kind);
    }
  }

  /**
   * Each slot keeps its own maximum; the two slots are never summed.
   */
  private void keep(int[] area)
  {
    words[0] = Math.max(words[0], area[0]);
    words[1] = Math.max(words[1], area[1]);
  }
}
