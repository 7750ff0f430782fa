package com.bravetor.soar.loader.ir;

import java.util.Arrays;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.operand.Label;

/**
 * A basic block: an optional entry body, a body and an optional jump.
 */
public class Statement
{
  /** The bytecode range of the block, end excluded. */
  public int start, end;

  /** The number of the block in <code>Code.statements</code>. */
  public int id;

  /** The place of the block in the block order. */
  public int position;

  /** Whether the block can be reached. */
  public boolean reachable;

  /** Whether the block is covered by an exception range. */
  public boolean marked;

  /** Whether the block is a jump target or a handler. */
  public boolean labeled;

  /** The loop depth of the block, from 0. */
  public int repeat;

  /** The steps of the block. */
  public Body body = new Body();

  /** The copies done at the entry of the block, or null. */
  @Nullable public Body pre;

  /** The jump that ends the block, or null. */
  @Nullable public Goto jump;

  /** The fall-through successor and predecessor, or null. */
  @Nullable public Statement next, previous;

  /** The blocks that the jump or a handler edge reaches, or null. */
  @Nullable public Statement[] successors;

  /** The blocks that jump here, or null. */
  @Nullable public Statement[] predecessors;

  /** The operand stacks that flow into the block, or null; the used ones are 0..lastIncoming. */
  @Nullable public OperandStack[] incomingStacks;

  /** The index of the last incoming stack, -1 when there is none. */
  public int lastIncoming = -1;

  /**
   * -1 means not yet placed; isResolved tests for this.
   */
  private int offset = -1;

  /**
   * @param start the first bytecode offset
   * @param end the bytecode offset after the block
   */
  public Statement(int start, int end)
  {
    this.start = start;
    this.end = end;
  }

  /**
   * Append a step to the body.
   *
   * @param step the step
   */
  public void add(Step step)
  {
    body.add(step);
  }

  /**
   * Record an operand stack that flows into the block.
   *
   * @param stack the stack
   */
  public void addIncomingStack(OperandStack stack)
  {
    // The array is created on first use with room for 2, then doubled when full: 2, 4, 8.
    if (incomingStacks == null)
    {
      incomingStacks = new OperandStack[2];
    }
    else if (lastIncoming + 1 == incomingStacks.length)
    {
      incomingStacks = Arrays.copyOf(incomingStacks, incomingStacks.length * 2);
    }
    // Pre-increment keeps lastIncoming the index of the last used entry; it is -1 while the array
    // is empty.
    incomingStacks[++lastIncoming] = stack;
  }

  /**
   * Record that the block may throw an exception of a kind: each handler that may catch it becomes a successor.
   *
   * @param rc the range computer of the method
   * @param kind the name of the exception kind, or null for any
   */
  public void record(RangeComputer rc, @Nullable byte[] kind)
  {
    // A handler that is already a successor is skipped, so the same handler edge is never recorded
    // twice.
    for (Range range : rc.rangesFor(this, kind))
    {
      if (successors == null || !Arrays.asList(successors).contains(range.handler))
      {
        // This links both ends, adding the handler to this block's successors.
        range.handler.addPredecessor(this);
      }
    }
  }

  /**
   * Close a range that starts at this block: the block becomes labeled, for the exception table.
   *
   * @param variable the label shared with the handler, or null
   */
  public void closeRange(@Nullable Label variable)
  {
    labeled = true;
  }

  /**
   * Record an edge from a block to this one.
   *
   * @param p the block that jumps here
   */
  public void addPredecessor(Statement p)
  {
    // Both arrays change together, so every predecessor edge has its matching successor edge.
    predecessors = append(predecessors, p);
    p.successors = append(p.successors, this);
  }

  /**
   * End the block with no fall-through.
   */
  public void close()
  {
    // Both links are cleared, so the old next block no longer points back here.
    if (next != null)
    {
      next.previous = null;
      next = null;
    }
  }

  /**
   * @return the loop depth, from 1
   */
  public int loopDepth()
  {
    // repeat counts from 0, so a block outside any loop gives 1.
    return repeat + 1;
  }

  /**
   * @return whether the block is a jump target or a handler
   */
  public boolean isLabeled()
  {
    return labeled;
  }

  /**
   * @param offset the offset of the block in the encoded code
   */
  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  /**
   * @return the offset of the block in the encoded code
   */
  public int offset()
  {
    return offset;
  }

  /**
   * @return whether the offset of the block is set
   */
  public boolean isResolved()
  {
    return offset >= 0;
  }

  /**
   * @param v the visitor
   */
  public void accept(InstructionVisitor v)
  {
    v.visitBlock(this);
  }

  /**
   * The array grows by exactly one on each call, and a null list becomes a one-element array.
   */
  private static Statement[] append(@Nullable Statement[] list, Statement s)
  {
    if (list == null)
    {
      return new Statement[] { s };
    }
    list = Arrays.copyOf(list, list.length + 1);
    list[list.length - 1] = s;
    return list;
  }
}
