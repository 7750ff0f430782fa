/*
 * Sorts a method's blocks in place by position, assigns each its index as id, totals the steps of
 * all bodies, preludes and jumps into statementCount, and marks every jump target, switch case and
 * handler as labeled.
 */
package com.bravetor.soar.loader.ir;

import java.util.Arrays;
import java.util.Comparator;

import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.LookupSwitch;
import com.bravetor.soar.loader.ir.instr.TableSwitch;

/**
 * Puts the blocks in their order, numbers them, counts the steps and labels the jump targets and the handlers.
 */
public class FinalizationPass extends InstructionVisitor
{
  @Override
  public void visitCode(Code code)
  {
    Statement[] blocks = code.statements;
    // Sorting first makes each id follow position order.
    Arrays.sort(blocks, Comparator.comparingInt(b -> b.position));
    int count = 0;
    for (int i = 0; i < blocks.length; i++)
    {
      Statement block = blocks[i];
      block.id = i;
      // Body and prelude store their last index, so a body with last 2 plus a prelude with last 0
      // counts 3 + 1 = 4 steps.
      count += block.body.last + 1 + (block.pre == null ? 0 : block.pre.last + 1);
      Goto jump = block.jump;
      if (jump != null)
      {
        count++;
        jump.target().labeled = true;
        Statement[] targets = jump instanceof TableSwitch ? ((TableSwitch) jump).targets
            : jump instanceof LookupSwitch ? ((LookupSwitch) jump).targets : new Statement[0];
        for (Statement target : targets)
        {
          target.labeled = true;
        }
      }
    }
    // ranges is used up to lastRange inclusive.
    for (int i = 0; i <= code.lastRange; i++)
    {
      code.ranges[i].handler.labeled = true;
    }
    code.statementCount = count;
  }
}
