package com.bravetor.soar.loader.ir.instr;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Label;

/**
 * The entry of a method: it defines the argument labels.
 */
public class GetArgs extends Step
{
  /** The labels of the arguments. */
  public Label[] args;

  /** The label of <code>this</code>, null for a static method. */
  @Nullable public Label receiver;

  /**
   * @param args the labels of the arguments
   * @param receiver the label of <code>this</code>, null for a static method
   */
  public GetArgs(Label[] args, @Nullable Label receiver)
  {
    // -1 as offset: the entry has no bytecode offset of its own.
    super(-1);
    this.args = args;
    // receiver is kept apart from args, and args never includes it.
    this.receiver = receiver;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitGetArgs(this);
  }
}
