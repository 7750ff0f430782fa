package com.bravetor.soar.image;

import com.bravetor.soar.model.Instruction;

/**
 * A reference made by encoded code at a position of its bytes; it is the linker instruction that it references.
 */
public interface Relocation extends Instruction
{
  /**
   * @return the position in the encoded method
   */
  int position();
}
