package com.bravetor.soar.model;

/**
 * A reference made by the code of a method, which the linker follows.
 */
public interface Instruction
{
  /**
   * Call the visit method of this kind of instruction.
   *
   * @param visitor the visitor
   */
  void accept(InstructionVisitor visitor);
}
