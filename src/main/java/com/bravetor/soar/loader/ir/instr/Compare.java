package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A conditional jump: <code>if (left op right) goto target</code>.
 */
public class Compare extends Goto
{
  /** The condition code (13..20). */
  public int op;

  /** The left operand. */
  public Literal left;

  /** The right operand. */
  public Literal right;

  /**
   * @param op the condition code (13..20)
   * @param left the left operand
   * @param right the right operand
   * @param pos the bytecode offset
   */
  public Compare(int op, Literal left, Literal right, int pos)
  {
    super(pos);
    this.op = op;
    this.left = left;
    this.right = right;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitCompare(this);
  }
}
