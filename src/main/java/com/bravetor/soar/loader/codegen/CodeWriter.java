package com.bravetor.soar.loader.codegen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.flow.Graph;
import com.bravetor.soar.loader.flow.Move;
import com.bravetor.soar.loader.flow.Variable;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.Target;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * Allocates the frame positions of the temps of a method over its interference graph, and lists its targets.
 */
public class CodeWriter
{
  private final Code code;

  private final Graph graph;

  private final Variable[] variables;

  /**
   * @param code the method
   * @param graph its interference graph
   * @param context the loader context
   */
  public CodeWriter(Code code, Graph graph, LoaderContext context)
  {
    this.code = code;
    this.graph = graph;
    this.variables = new Variable[graph.nodes.length];
  }

  /**
   * Colour the graph per slot, the heaviest temps first. A temp takes the position that a copy hints when it is
   * free, else the lowest free position from 0. This sets <code>Code.variables</code> and the frame sizes.
   */
  public void prepare()
  {
    ArrayList<ArrayList<int[]>> hints = new ArrayList<>();
    for (int i = 0; i < variables.length; i++)
    {
      hints.add(new ArrayList<>());
    }
    for (Move move : graph.moves)
    {
      // A move between a fixed position and a temp hints that position as {position, -1}, with
      // initial moves first in the list. A move between two temps hints {0, other}: take the other
      // temp's position once it has one.
      if (move.sourceFixed != move.destFixed)
      {
        int temp = move.sourceFixed ? move.dest : move.source;
        int position = move.sourceFixed ? move.source : move.dest;
        hints.get(temp).add(move.initial ? 0 : hints.get(temp).size(), new int[] { position, -1 });
      }
      else if (!move.sourceFixed)
      {
        hints.get(move.source).add(new int[] { 0, move.dest });
        hints.get(move.dest).add(new int[] { 0, move.source });
      }
    }
    Integer[] order = new Integer[variables.length];
    Arrays.setAll(order, i -> i);
    // Heavier temps choose first. The sort is stable, so equal weights keep index order.
    Arrays.sort(order, Comparator.comparingInt((Integer i) -> -graph.nodes[i].weight));
    for (int temp : order)
    {
      byte kind = code.temps.get(temp).kind;
      int position = 0;
      boolean placed = false;
      for (int[] hint : hints.get(temp))
      {
        // A hint to another temp counts only once that temp has been coloured.
        if (hint[1] < 0 || variables[hint[1]] != null)
        {
          position = hint[1] < 0 ? hint[0] : variables[hint[1]].index;
          placed = isFree(temp, kind, position);
          if (placed)
          {
            break;
          }
        }
      }
      // With no usable hint, the scan starts at 0. It always ends, since the neighbours and
      // blocked ranges are finite.
      for (position = placed ? position : 0; !isFree(temp, kind, position); position++)
      {
        // the next position
      }
      variables[temp] = new Variable(Code.slotOf(kind), position);
    }
    for (int slot = 0; slot < 2; slot++)
    {
      int words = 0;
      for (int temp = 0; temp < variables.length; temp++)
      {
        if (variables[temp].slot == slot)
        {
          // The frame of a slot ends at the highest end of its temps: a temp of width 2 at index 3
          // gives 5 words, so 20 bytes.
          words = Math.max(words, variables[temp].index + Code.widthOf(code.temps.get(temp).kind));
        }
      }
      code.frameSizes()[slot] = 4 * words;
    }
    code.variables = variables;
  }

  /**
   * Place the result in the result area, and list one target per labeled block: a branch target, and a handler
   * too when a range goes to it (else its handler key, step -1, matches no step). The flags are 1 when the method
   * has no reference temp, so none is live there.
   *
   * @param negated the negated words of the arguments and the result, per slot
   */
  public void write(int[] negated)
  {
    TempRef result = code.resultLabel;
    if (result != null)
    {
      int slot = Code.slotOf(result.kind);
      // This overwrites the position that prepare gave the result temp.
      variables[result.index()] = new Variable(slot, negated[slot]);
    }
    int clean = code.temps.stream().anyMatch(t -> t.kind == TypeCodes.REFERENCE) ? 0 : 1;
    ArrayList<Target> targets = new ArrayList<>();
    for (Statement block : code.statements)
    {
      if (block.isLabeled())
      {
        Target.Key key = new Target.Key(block.id, 0);
        boolean handler = false;
        for (int i = 0; i <= code.lastRange; i++)
        {
          handler |= code.ranges[i].handler == block;
        }
        targets.add(new Target(key, handler ? key : new Target.Key(block.id, -1), new Target.Flags(targets.size(), clean),
            block));
      }
    }
    code.targets = targets.toArray(Target.NO_TARGETS);
  }

  /** Whether a temp may take a position: no blocked range and no coloured neighbour of its slot overlaps it. */
  private boolean isFree(int temp, byte kind, int position)
  {
    int slot = Code.slotOf(kind);
    int end = position + Code.widthOf(kind);
    for (int[] blocked : graph.nodes[temp].blocked)
    {
      // A blocked entry is {slot, start, end}, end excluded, and it conflicts only where the two
      // ranges overlap.
      if (blocked[0] == slot && position < blocked[2] && blocked[1] < end)
      {
        return false;
      }
    }
    for (int other = graph.nodes[temp].edges.nextSetBit(0); other >= 0;
        other = graph.nodes[temp].edges.nextSetBit(other + 1))
    {
      Variable v = variables[other];
      if (v != null && v.slot == slot && position < v.index + Code.widthOf(code.temps.get(other).kind)
          && v.index < end)
      {
        return false;
      }
    }
    return true;
  }
}
