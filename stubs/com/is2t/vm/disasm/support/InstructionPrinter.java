/*
 * Stand-in for the IS2T disassembler support library (com.is2t.vm.disasm.support): prints the variable tail of
 * opcode 209.
 */
package com.is2t.vm.disasm.support;

import SOAR2R.core.data.ByteArray;
import SOAR2R.core.data.TextBuilder;

public class InstructionPrinter
{
  /**
   * Print the remainder of an instruction whose first 6 operand bytes are printed: an unsigned byte count, then as many
   * 32-bit values.
   *
   * @param offset the offset of the first operand
   * @param out the output
   * @param code the code
   * @return the offset of the next instruction
   */
  public static int printRemainder(int offset, TextBuilder out, ByteArray code)
  {
    offset += 6;
    int count = code.getByte(offset++) & 0xFF;
    out.appendChar(' ').appendInt(count);
    for (int i = 0; i < count; i++, offset += 4)
    {
      out.appendChar(' ').appendInt(code.getInt(offset));
    }
    return offset;
  }
}
