package com.bravetor.soar.loader.ir.instr;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * An arithmetic operation: <code>dest = left op right</code>, or <code>dest = op left</code> when <code>right</code> is null.
 */
public class BinaryAssign extends Step
{
  /** The operator code (1..12). */
  public int op;

  /** The destination. */
  public TempRef dest;

  /** The left operand. */
  public Literal left;

  /** The right operand, null for a unary operation. */
  @Nullable public Literal right;

  /**
   * @param op the operator code (1..12)
   * @param dest the destination
   * @param left the left operand
   * @param right the right operand, null for a unary operation
   * @param pos the bytecode offset, or -1
   */
  public BinaryAssign(int op, TempRef dest, Literal left, @Nullable Literal right, int pos)
  {
    super(pos);
    // The operator code is stored as given; the range 1..12 is not checked here.
    this.op = op;
    this.dest = dest;
    this.left = left;
    // A null right marks a unary operation, so users of right must test it first.
    this.right = right;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitBinaryAssign(this);
  }
}
