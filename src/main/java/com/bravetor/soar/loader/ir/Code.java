package com.bravetor.soar.loader.ir;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.flow.Variable;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.ir.operand.Label;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * The IR of one method: its blocks, ranges and temps.
 */
public class Code
{
  /** The class of the method. */
  public ClassFile source;

  /** The method. */
  public MethodInfo method;

  /** The blocks; [0] is the entry block. */
  public Statement[] statements;

  /** The block that starts at each bytecode offset (code length + 1 entries). */
  public Statement[] blocksByOffset;

  /** The entry block. */
  public Statement entryBlock;

  /** The exit block of a synchronized method, or null. */
  @Nullable public Statement exitBlock;

  /** The handler that releases the lock of a synchronized method, or null. */
  @Nullable public Statement synchronizedHandler;

  /** The label of <code>this</code>, null for a static method. */
  @Nullable public Label thisLabel;

  /** The labels of the arguments. */
  public Label[] argumentLabels;

  /** The number of steps. */
  public int statementCount;

  /** The sizes of the locals. */
  public int[] localSizes;

  /** The exception ranges; the used ones are 0..lastRange. */
  public Range[] ranges = new Range[0];

  /** The index of the last range, -1 when there is none. */
  public int lastRange = -1;

  /** The exit blocks; the used ones are 0..lastExit. */
  public Statement[] exits = new Statement[0];

  /** The index of the last exit, -1 when there is none. */
  public int lastExit = -1;

  /** The label of the result, see {@link #resultValue()}. */
  @Nullable public Label resultLabel;

  /** The labels that handlers read, or null. */
  @Nullable public Label[] sharedLabels;

  /** The variable of each temp, or null before the allocation. */
  @Nullable public Variable[] variables;

  /** The temps that hold the hoisted long and double constants. */
  public TempRef[] entries = new TempRef[0];

  /** The number of entries. */
  public int entryCount;

  /** The labeled blocks. */
  public Target[] targets = Target.NO_TARGETS;

  /** The number of temps. */
  public int tempCount;

  /** The temps, by index. */
  public ArrayList<TempRef> temps = new ArrayList<>();

  /** The string literals of the method. */
  public ArrayList<char[]> strings = new ArrayList<>();

  /** The temp of each local variable, by local index and kind. */
  private final HashMap<Integer, TempRef> localTemps = new HashMap<>();

  /** The frame sizes in bytes, per slot. */
  public final int[] frame = new int[2];

  /** The stack sizes in bytes, per slot. */
  public final int[] stack = new int[2];

  /**
   * @param source the class of the method
   * @param method the method
   * @param statements the blocks; [0] is the entry block
   * @param blocksByOffset the block that starts at each bytecode offset
   */
  public Code(ClassFile source, MethodInfo method, Statement[] statements, Statement[] blocksByOffset)
  {
    this.source = source;
    this.method = method;
    this.statements = statements;
    this.blocksByOffset = blocksByOffset;
    this.entryBlock = statements[0];
    // Each block's id becomes its index in statements, and per-block arrays such as those of
    // OffsetAssigner are indexed by it, so this array must keep its order afterwards.
    for (int i = 0; i < statements.length; i++)
    {
      statements[i].id = i;
    }
  }

  /**
   * Visit the whole code.
   *
   * @param v the visitor
   */
  public void apply(InstructionVisitor v)
  {
    v.visitCode(this);
  }

  /**
   * @param range an exception range
   */
  public void addRange(Range range)
  {
    // The new length is lastRange * 2 + 2, so from empty the capacity goes 2, 6, 14, 30.
    if (++lastRange == ranges.length)
    {
      ranges = Arrays.copyOf(ranges, lastRange * 2 + 2);
    }
    ranges[lastRange] = range;
  }

  /**
   * @param exit an exit block
   */
  public void addExit(Statement exit)
  {
    if (++lastExit == exits.length)
    {
      exits = Arrays.copyOf(exits, lastExit * 2 + 2);
    }
    exits[lastExit] = exit;
  }

  /**
   * @param string the chars of a string literal
   */
  public void addString(char[] string)
  {
    strings.add(string);
  }

  /**
   * @return the label that every return assigns, or null for a void method
   */
  @Nullable
  public TempRef resultValue()
  {
    if (method.isVoid())
    {
      return null;
    }
    if (resultLabel == null)
    {
      // Made on the first call only, so every return assigns the same label; local -1 is the
      // result, as in localTemp.
      resultLabel = new Label(-1, method.returnType.type, this, -1);
    }
    return resultLabel;
  }

  /**
   * @param kind the type code of the value
   * @return a new temp
   */
  public TempRef newTemp(byte kind)
  {
    TempRef temp = new TempRef(kind, tempCount++, 0);
    temps.add(temp);
    return temp;
  }

  /**
   * @param local the local variable index, -1 for the result
   * @param kind the type code of the value
   * @return the temp that holds the local while it has that kind; all its labels share it
   */
  public TempRef localTemp(int local, byte kind)
  {
    // Kinds are below 16, so each local and kind pair gets its own key: local 2 as int (10) is 42,
    // as long (11) is 43, and the result as int is -6.
    return localTemps.computeIfAbsent(local * 16 + kind, k -> newTemp(kind));
  }

  /**
   * @param offset the bytecode offset of the use, or the offset after the definition
   * @param local the local variable index
   * @param opcode the load, store or iinc opcode
   * @return a new label of the local
   */
  public Label localLabel(int offset, int local, byte opcode)
  {
    int op = opcode & 0xff;
    // iinc is treated as iload, so its label is an int.
    if (op == 0x84)
    {
      op = 0x15;
    }
    else if (op >= 0x36)
    {
      // Store opcodes are shifted onto the matching loads: istore 0x36 becomes iload 0x15,
      // astore_3 0x4e becomes aload_3 0x2d.
      op -= 0x21;
    }
    // 0x15 to 0x19 give one type each; the short forms from 0x1a come four per type, e.g. lload_1
    // 0x1f gives 5 / 4 = 1, long.
    int type = op <= 0x19 ? op - 0x15 : (op - 0x1a) / 4;
    return new Label(local, new byte[] { 10, 11, 6, 7, 3 }[type], this, offset);
  }

  /**
   * @param withResult whether the result counts too
   * @return a fresh array of the words of the arguments (and the result), per slot
   */
  public int[] countsFor(boolean withResult)
  {
    int[] counts = new int[2];
    if (thisLabel != null)
    {
      // This always counts in slot 0.
      counts[0] += widthOf(thisLabel.kind);
    }
    for (Label arg : argumentLabels)
    {
      // Example: static (int, long, Object) returning double gives slot 0 one word and slot 1
      // three, or five with the result.
      counts[slotOf(arg.kind)] += widthOf(arg.kind);
    }
    if (withResult && !method.isVoid())
    {
      counts[slotOf(method.returnType.type)] += widthOf(method.returnType.type);
    }
    return counts;
  }

  /**
   * @return the frame sizes in bytes, per slot
   */
  public int[] frameSizes()
  {
    // The live array is returned, so a write by the caller changes the sizes of the code.
    return frame;
  }

  /**
   * @return the stack sizes in bytes, per slot
   */
  public int[] stackSizes()
  {
    return stack;
  }

  /**
   * @param kind a type code
   * @return the size in bytes of a value in a frame: 8 for long and double, else 4
   */
  public static int sizeOf(byte kind)
  {
    // Unlike TypeCodes.sizeOf, boolean, byte, char and short take 4 bytes here.
    return kind == 7 || kind == 11 ? 8 : 4;
  }

  /**
   * @param kind a type code
   * @return the slot of a value: 0 for a reference, else 1
   */
  public static int slotOf(byte kind)
  {
    return kind == TypeCodes.REFERENCE ? 0 : 1;
  }

  /**
   * @param kind a type code
   * @return the width of a value in words
   */
  public static int widthOf(byte kind)
  {
    return sizeOf(kind) / 4;
  }
}
