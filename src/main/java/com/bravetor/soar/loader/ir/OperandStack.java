package com.bravetor.soar.loader.ir;

import java.util.Arrays;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.operand.Label;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * The JVM operand stack of the translation: one operand per value, a long or a double included.
 */
public class OperandStack
{
  /** The operands; the used ones are 0..top. */
  public Literal[] slots;

  /** The index of the top operand, -1 when the stack is empty. */
  public int top = -1;

  /** The block that the stack flows from, or null for a handler stack. */
  @Nullable public Statement source;

  private final BytecodeTranslator translator;

  /**
   * An empty stack with no source, for a handler.
   *
   * @param translator the translator, which makes the temps
   */
  public OperandStack(BytecodeTranslator translator)
  {
    // Capacity 1; push grows it as needed.
    this(1, translator);
  }

  /**
   * @param maxStack the expected depth
   * @param translator the translator, which makes the temps
   */
  public OperandStack(int maxStack, BytecodeTranslator translator)
  {
    // At least 1, because push doubles top: from length 0 the copy would stay empty.
    this.slots = new Literal[Math.max(maxStack, 1)];
    this.translator = translator;
  }

  /**
   * @param other the stack to copy
   */
  public OperandStack(OperandStack other)
  {
    this.slots = other.slots.clone();
    this.top = other.top;
    this.source = other.source;
    this.translator = other.translator;
  }

  /**
   * @param value the operand to push
   */
  public void push(Literal value)
  {
    if (++top == slots.length)
    {
      slots = Arrays.copyOf(slots, top * 2);
    }
    slots[top] = value;
  }

  /**
   * @return the top operand, removed
   */
  public Literal pop()
  {
    return slots[top--];
  }

  /**
   * Move into new temps the values of a local that the stack holds, before the local changes: a load that is not
   * used yet keeps the value of the local at the load.
   *
   * @param local the local variable index
   * @param block the block of the instruction that changes the local
   * @param offset the bytecode offset
   */
  public void detach(int local, Statement block, int offset)
  {
    for (int i = 0; i <= top; i++)
    {
      // Only labels of that local are copied, whatever their kind; temps and constants keep their
      // values.
      if (slots[i] instanceof Label && ((Label) slots[i]).number == local)
      {
        TempRef copy = translator.newValue(slots[i].kind);
        block.add(new Assign(copy, slots[i], offset));
        slots[i] = copy;
      }
    }
  }

  /**
   * pop2: one long or double, or two other values. Each value is moved to a dead temp, as <code>pop</code> does.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void pop2(Statement block, int offset)
  {
    // One operand per value, so a long or double is a single operand here, not two.
    int count = isWide(slots[top]) ? 1 : 2;
    for (int i = 0; i < count; i++)
    {
      Literal value = pop();
      // Each popped value is still assigned to a new temp, not dropped.
      block.add(new Assign(translator.newValue(value.kind), value, offset));
    }
  }

  /**
   * dup.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void dup(Statement block, int offset)
  {
    // No step is added: the duplicate is the same Literal object.
    insert(1, 0);
  }

  /**
   * dup_x1.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void dupX1(Statement block, int offset)
  {
    insert(1, 1);
  }

  /**
   * dup_x2: under one long or double, or under two other values.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void dupX2(Statement block, int offset)
  {
    // If the value under the top is wide, it is the one operand skipped; otherwise two are.
    insert(1, isWide(slots[top - 1]) ? 1 : 2);
  }

  /**
   * dup2: one long or double, or two other values.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void dup2(Statement block, int offset)
  {
    insert(width(), 0);
  }

  /**
   * dup2_x1.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void dup2X1(Statement block, int offset)
  {
    insert(width(), 1);
  }

  /**
   * dup2_x2.
   *
   * @param block the block of the instruction
   * @param offset the bytecode offset
   */
  public void dup2X2(Statement block, int offset)
  {
    int count = width();
    // The operand under the copied group decides the depth, in the same way as for dup_x2.
    insert(count, isWide(slots[top - count]) ? 1 : 2);
  }

  /**
   * swap.
   */
  public void swap()
  {
    Literal value = slots[top];
    slots[top] = slots[top - 1];
    slots[top - 1] = value;
  }

  /** The number of operands that a category-2 instruction takes from the top: 1 for a long or double, else 2. */
  private int width()
  {
    return isWide(slots[top]) ? 1 : 2;
  }

  /** Copy the top count operands under the depth operands below them. */
  private void insert(int count, int depth)
  {
    // Example, dup_x1 on a b c: copied is c, moved is b c, top drops to a, and the result is a c b
    // c.
    Literal[] copied = Arrays.copyOfRange(slots, top - count + 1, top + 1);
    Literal[] moved = Arrays.copyOfRange(slots, top - count - depth + 1, top + 1);
    top -= count + depth;
    for (Literal value : copied)
    {
      push(value);
    }
    for (Literal value : moved)
    {
      push(value);
    }
  }

  private static boolean isWide(Literal value)
  {
    // Wide means double (7) or long (11).
    return value.kind == 7 || value.kind == 11;
  }
}
