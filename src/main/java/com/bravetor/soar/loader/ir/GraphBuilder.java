package com.bravetor.soar.loader.ir;

import java.util.ArrayList;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.classfile.ExceptionHandler;
import com.bravetor.soar.loader.classfile.Instruction;
import com.bravetor.soar.loader.classfile.MethodInfo;

/**
 * Splits the bytecode of a method into blocks, and builds the empty graph that the translator fills.
 */
public class GraphBuilder
{
  /**
   * @param context the loader context
   */
  public GraphBuilder(LoaderContext context)
  {
  }

  /**
   * Build the blocks of a method: [0] the entry block, [1] the prologue, then one block per bytecode block, in
   * bytecode order. A synchronized method ends with its handler and its exit block.
   *
   * @param source the class of the method
   * @param method the method, with code
   * @return the graph, with the reachable and the covered blocks marked
   */
  public Code build(ClassFile source, MethodInfo method)
  {
    Instruction[] ops = method.instructions;
    int length = ops.length;
    boolean[] leader = new boolean[length + 1];
    leader[0] = true;
    for (ExceptionHandler h : method.exceptionHandlers)
    {
      leader[h.startPc] = leader[h.endPc] = leader[h.handlerPc] = true;
    }
    for (int at = 0; at < length; at += ops[at].length())
    {
      for (int target : targetsOf(ops[at]))
      {
        leader[target] = true;
      }
      int next = at + ops[at].length();
      if (next < length && (targetsOf(ops[at]).length > 0 || endsBlock(ops[at])))
      {
        leader[next] = true;
      }
    }

    Statement[] byOffset = new Statement[length + 1];
    ArrayList<Statement> blocks = new ArrayList<>();
    ArrayList<Instruction> lasts = new ArrayList<>();
    blocks.add(new Statement(0, 0));
    blocks.add(new Statement(0, 0));
    for (int at = 0; at < length || at == length && leader[length];)
    {
      Instruction last = null;
      int end = at;
      while (end < length && (end == at || !leader[end]))
      {
        last = ops[end];
        end += last.length();
      }
      Statement block = new Statement(at, end);
      byOffset[at] = block;
      link(blocks.get(blocks.size() - 1), block);
      blocks.add(block);
      lasts.add(last);
      at = end == at ? length + 1 : end;
    }
    link(blocks.get(0), blocks.get(1));

    markReachable(method, blocks, lasts, byOffset);
    for (ExceptionHandler h : method.exceptionHandlers)
    {
      for (int i = h.startPc; i < h.endPc; i++)
      {
        if (byOffset[i] != null)
        {
          byOffset[i].marked = true;
        }
      }
    }

    Statement handler = null;
    Statement exit = null;
    if (method.isSynchronized())
    {
      for (int i = 2; i < blocks.size(); i++)
      {
        blocks.get(i).marked = true;
      }
      handler = new Statement(length, length);
      exit = new Statement(length, length);
      handler.reachable = exit.reachable = true;
      blocks.add(handler);
      blocks.add(exit);
    }
    Code code = new Code(source, method, blocks.toArray(new Statement[0]), byOffset);
    code.synchronizedHandler = handler;
    code.exitBlock = exit;
    return code;
  }

  private static void link(Statement previous, Statement next)
  {
    previous.next = next;
    next.previous = previous;
  }

  /** Mark the blocks that the entry or a handler of a reachable range reaches. */
  private static void markReachable(MethodInfo method, ArrayList<Statement> blocks, ArrayList<Instruction> lasts,
      Statement[] byOffset)
  {
    blocks.get(0).reachable = blocks.get(1).reachable = blocks.get(2).reachable = true;
    boolean changed = true;
    while (changed)
    {
      changed = false;
      for (int i = 2; i < blocks.size(); i++)
      {
        Statement block = blocks.get(i);
        Instruction last = lasts.get(i - 2);
        if (!block.reachable || last == null)
        {
          continue;
        }
        for (int target : targetsOf(last))
        {
          changed |= mark(byOffset[target]);
        }
        if (!endsBlock(last) && block.next != null)
        {
          changed |= mark(block.next);
        }
      }
      for (ExceptionHandler h : method.exceptionHandlers)
      {
        for (int i = h.startPc; i < h.endPc; i++)
        {
          if (byOffset[i] != null && byOffset[i].reachable)
          {
            changed |= mark(byOffset[h.handlerPc]);
            break;
          }
        }
      }
    }
  }

  private static boolean mark(Statement block)
  {
    boolean changed = !block.reachable;
    block.reachable = true;
    return changed;
  }

  /** The offsets that an instruction jumps to. */
  private static int[] targetsOf(Instruction op)
  {
    int code = op.opcode & 0xff;
    int at = op.offset;
    if (code >= 0x99 && code <= 0xa7 || code == 0xc6 || code == 0xc7)
    {
      return new int[] { at + op.readShort(1) };
    }
    if (code == 0xc8)
    {
      return new int[] { at + op.readInt(1) };
    }
    if (code != 0xaa && code != 0xab)
    {
      return new int[0];
    }
    int pad = (at + 4 & ~3) - at;
    int count = code == 0xaa ? op.readInt(pad + 8) - op.readInt(pad + 4) + 1 : op.readInt(pad + 4);
    int[] targets = new int[count + 1];
    targets[count] = at + op.readInt(pad);
    for (int i = 0; i < count; i++)
    {
      targets[i] = at + (code == 0xaa ? op.readInt(pad + 12 + 4 * i) : op.readInt(pad + 12 + 8 * i));
    }
    return targets;
  }

  /** Whether no execution falls through after the instruction. */
  private static boolean endsBlock(Instruction op)
  {
    int code = op.opcode & 0xff;
    return code == 0xa7 || code == 0xc8 || code == 0xaa || code == 0xab || code >= 0xac && code <= 0xb1
        || code == 0xbf;
  }
}
