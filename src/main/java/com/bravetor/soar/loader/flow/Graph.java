package com.bravetor.soar.loader.flow;

import java.util.ArrayList;
import java.util.BitSet;

import com.bravetor.soar.loader.ir.Code;

/**
 * The interference graph of the temps of a method, with the fixed positions that each temp must not take, and the
 * copies that hint the allocation.
 */
public class Graph
{
  /** The node of each temp, by temp index. */
  public Node[] nodes;

  /** The copies. */
  public ArrayList<Move> moves = new ArrayList<>();

  /**
   * @param code the method
   */
  public Graph(Code code)
  {
    nodes = new Node[code.tempCount];
    for (int i = 0; i < nodes.length; i++)
    {
      nodes[i] = new Node();
    }
  }

  /**
   * @param t1 a temp
   * @param t2 a temp that is live with it
   */
  public void connect(int t1, int t2)
  {
    if (t1 != t2)
    {
      nodes[t1].edges.set(t2);
      nodes[t2].edges.set(t1);
    }
  }

  /**
   * A temp must not take the positions offset..offset+count (excluded) of a slot; a negative count goes down.
   *
   * @param temp the temp
   * @param offset the first position
   * @param count the number of positions
   * @param slot the slot
   */
  public void connectRange(int temp, int offset, int count, int slot)
  {
    if (count < 0)
    {
      offset += count;
      count = -count;
    }
    if (count > 0)
    {
      nodes[temp].blocked.add(new int[] { slot, offset, offset + count });
    }
  }

  /**
   * A temp must not take the first count positions of a slot.
   *
   * @param count the number of positions
   * @param temp the temp
   * @param slot the slot
   */
  public void connectSlot(int count, int temp, int slot)
  {
    connectRange(temp, 0, count, slot);
  }

  /**
   * @param move a copy
   */
  public void addMove(Move move)
  {
    moves.add(move);
  }

  /**
   * The interferences of a temp.
   */
  public static class Node
  {
    /** The sum of the loop depths of the uses and definitions. */
    public int weight;

    /** The temps that interfere. */
    public BitSet edges = new BitSet();

    /** The positions that the temp must not take: slot, first, end (excluded). */
    public ArrayList<int[]> blocked = new ArrayList<>();
  }
}
