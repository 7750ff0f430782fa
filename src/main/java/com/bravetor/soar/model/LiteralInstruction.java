package com.bravetor.soar.model;

/**
 * A literal, such as a string constant.
 */
public abstract class LiteralInstruction implements Instruction
{
  /** The value. */
  public final Object value;

  /**
   * @param value the value
   */
  protected LiteralInstruction(Object value)
  {
    this.value = value;
  }

  @Override
  public void accept(InstructionVisitor visitor)
  {
    visitor.visitLiteral(this);
  }
}
