package ist.microjvm.opcodes;

/**
 * The properties of one opcode.
 */
public class OpcodeEntry
{
  /** The number of cycles of the instruction. */
  public int cycles;

  /** The width of the instruction in bytes, opcode included. */
  public int width;

  /** The number of stack slots the instruction uses. */
  public int stackSlots;
}
