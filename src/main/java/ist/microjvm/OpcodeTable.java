package ist.microjvm;

import ist.microjvm.opcodes.OpcodeCycles;
import ist.microjvm.opcodes.OpcodeFormat;

/**
 * The opcode table of the microJVM.
 */
public interface OpcodeTable
{
  /**
   * The instruction formats.
   */
  class OpcodeFormats
  {
    /** The format of the opcodes, read from the cycle table. */
    public static final OpcodeFormat FORMAT = create();

    private static OpcodeFormat create()
    {
      OpcodeCycles cycles = new OpcodeCycles();
      cycles.initCycles();
      return new OpcodeFormat(cycles);
    }
  }
}
