package com.bravetor.soar.loader.ir;

import java.util.ArrayDeque;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Orders the blocks of a method in reverse post-order from the entry, and sets their loop depth.
 */
public class OffsetAssigner
{
  private final Code code;

  private final int[] positions;

  private final boolean[] visited, onPath;

  /** The blocks of the loop of each head, by head id; null until a back edge reaches the head. */
  private final boolean[][] loops;

  private int next;

  /**
   * @param code the graph
   */
  public OffsetAssigner(Code code)
  {
    this.code = code;
    int count = code.statements.length;
    this.positions = new int[count];
    this.visited = new boolean[count];
    this.onPath = new boolean[count];
    this.loops = new boolean[count][];
  }

  /**
   * Compute the order: reverse post-order from the entry, then the blocks that the entry does not reach. A block
   * that falls through is always followed by its next block.
   */
  public void run()
  {
    Statement[] blocks = code.statements;
    // next counts down, so after the visit the reached blocks hold positions next to length - 1.
    next = blocks.length;
    visit(blocks[0]);
    Statement[] order = new Statement[blocks.length];
    int last = next;
    for (Statement block : blocks)
    {
      // Reached blocks take their reverse post-order index from 0; unreached ones follow in
      // statements order. With 5 blocks and 3 reached, next is 2: the reached blocks get 0 to 2,
      // the others 3 and 4.
      order[visited[block.id] ? positions[block.id] - next : blocks.length - last--] = block;
    }
    boolean[] placed = new boolean[blocks.length];
    int position = 0;
    for (Statement block : order)
    {
      Statement head = block;
      // A chain of fall-through blocks is walked back to its first unplaced block, so the whole
      // chain is placed together and in order.
      while (head.previous != null && !placed[head.previous.id])
      {
        head = head.previous;
      }
      for (Statement s = head; s != null && !placed[s.id]; s = s.next)
      {
        placed[s.id] = true;
        positions[s.id] = position++;
      }
    }
  }

  /**
   * @return the position of each block, indexed by block id
   */
  public int[] positions()
  {
    return positions;
  }

  private void visit(Statement block)
  {
    // onPath marks the blocks of the current depth-first path; an edge to one of them is a back
    // edge.
    visited[block.id] = onPath[block.id] = true;
    // The fall-through edge is followed before the other successors.
    visitEdge(block, block.next);
    if (block.successors != null)
    {
      for (Statement s : block.successors)
      {
        visitEdge(block, s);
      }
    }
    onPath[block.id] = false;
    positions[block.id] = --next;
  }

  private void visitEdge(Statement from, @Nullable Statement to)
  {
    if (to == null)
    {
      return;
    }
    if (onPath[to.id])
    {
      markLoop(to, from);
    }
    else if (!visited[to.id])
    {
      visit(to);
    }
  }

  /** A back edge: every block of the loop of the head gets one level deeper, once for all the back edges of the head. */
  private void markLoop(Statement head, Statement tail)
  {
    boolean[] inLoop = loops[head.id];
    // The head gets one level deeper only on its first back edge; the loop set is then shared by
    // the later back edges of the same head.
    if (inLoop == null)
    {
      inLoop = loops[head.id] = new boolean[positions.length];
      inLoop[head.id] = true;
      head.repeat++;
    }
    ArrayDeque<Statement> work = new ArrayDeque<>();
    work.add(tail);
    while (!work.isEmpty())
    {
      Statement block = work.pop();
      // The head is already marked, so the backward walk stops there, as it does at blocks counted
      // already.
      if (inLoop[block.id])
      {
        continue;
      }
      inLoop[block.id] = true;
      block.repeat++;
      if (block.previous != null)
      {
        work.add(block.previous);
      }
      if (block.predecessors != null)
      {
        for (Statement p : block.predecessors)
        {
          work.add(p);
        }
      }
    }
  }
}
