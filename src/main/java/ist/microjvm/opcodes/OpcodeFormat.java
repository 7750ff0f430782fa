package ist.microjvm.opcodes;

import SOAR2R.core.data.ByteArray;
import SOAR2R.core.data.TextBuilder;

/**
 * The instruction format of the opcodes: their widths, read from an opcode table.
 */
public class OpcodeFormat
{
  private final OpcodeEntry[] table;

  /**
   * Create the format of an initialized opcode table.
   *
   * @param opcodes the opcode table, its cycles initialized
   */
  public OpcodeFormat(OpcodeBase opcodes)
  {
    this.table = opcodes.opcodeTable;
  }

  /**
   * @param opcode an opcode
   * @return the width of the instruction in bytes, opcode included
   */
  public int length(int opcode)
  {
    return table[opcode].width;
  }

  /**
   * Print the operands of an instruction that has a special format.
   *
   * @return the offset of the next instruction, or <code>offset</code> when the opcode is not special
   */
  public int printSpecial(TextBuilder out, int offset, int opcode, ByteArray code)
  {
    return offset;
  }
}
