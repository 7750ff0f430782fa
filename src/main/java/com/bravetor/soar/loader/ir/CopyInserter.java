package com.bravetor.soar.loader.ir;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Load;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.operand.Label;

/**
 * Finds the local labels that a range stores to and its handler reads. They become the shared labels of the code,
 * and the handler starts with a copy of each.
 */
public class CopyInserter extends InstructionVisitor
{
  @Override
  public void visitCode(Code code)
  {
    ArrayList<Label> shared = new ArrayList<>();
    for (int r = 0; r <= code.lastRange; r++)
    {
      Range range = code.ranges[r];
      Body handler = range.handler.body;
      for (int i = 0; i <= handler.last; i++)
      {
        if (handler.steps[i] instanceof Load)
        {
          Label read = ((Load) handler.steps[i]).source;
          // For each load in the handler, the label of the range's last store to the same local
          // with the same kind.
          Label stored = lastStore(code, range, read);
          // A label found before, for any range, is skipped: it keeps its first SharedVariable and
          // gets no second copy.
          if (stored != null && !shared.contains(stored))
          {
            stored.sharedVariable = new SharedVariable(range);
            range.variable = stored;
            shared.add(stored);
            if (range.handler.pre == null)
            {
              range.handler.pre = new Body();
            }
            // The pre body holds the copies, which come before the handler's own steps.
            range.handler.pre.add(new Assign(read, stored, -1));
          }
        }
      }
    }
    // The shared labels are null, not an empty array, when none are found.
    code.sharedLabels = shared.isEmpty() ? null : shared.toArray(new Label[0]);
  }

  /** The last label of the range that stores to the local of a label, or null. */
  @Nullable
  private static Label lastStore(Code code, Range range, Label read)
  {
    Label stored = null;
    for (Statement block : code.statements)
    {
      // Blocks from range.start inclusive to range.end exclusive, by id.
      if (block.id < range.start.id || block.id >= range.end.id)
      {
        continue;
      }
      for (int i = 0; i <= block.body.last; i++)
      {
        Step step = block.body.steps[i];
        if (step instanceof Assign && ((Assign) step).dest instanceof Label)
        {
          Label dest = (Label) ((Assign) step).dest;
          if (dest.number == read.number && dest.kind == read.kind)
          {
            // Later stores overwrite, so the last one in block and step order wins.
            stored = dest;
          }
        }
      }
    }
    return stored;
  }
}
