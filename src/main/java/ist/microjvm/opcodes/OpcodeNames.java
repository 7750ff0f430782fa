package ist.microjvm.opcodes;

import SOAR2R.core.data.Text;
import SOAR2R.core.data.text.TextFactory;

/**
 * The names of the opcodes.
 */
public class OpcodeNames
{
  public static Text nameOf(int opcode)
  {
    return TextFactory.create("op" + opcode);
  }
}
