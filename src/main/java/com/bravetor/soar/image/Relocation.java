package com.bravetor.soar.image;

import com.bravetor.soar.model.Instruction;

/**
 * A reference in the encoded code of a method, at a position of that code.
 */
public interface Relocation extends Instruction
{
  /**
   * @return the position of the reference in the code
   */
  int position();
}
