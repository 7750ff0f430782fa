package ist.microjvm.opcodes;

/**
 * The opcode table of the microJVM: the width and the cycle count of each opcode.
 */
public class OpcodeBase
{
  /**
   * The opcodes of each width, opcode byte included. Every other opcode is one byte wide; 37, 38 and 209 have a
   * variable width.
   */
  private static final String[] WIDTHS = {
      "",
      "",
      "1 4 16 19 20 39 61 62 70 71 114 144 152 157 164-168 173 175-178 183 184 188 192 195 201 202 205 211 218 220 250",
      "2 3 5 6 11 23-36 40-46 52 54 56 58-60 69 95-98 115-119 125-128 159 161 163 189 190 197 204 224-229 233 235 238 239 251",
      "7 8 47-50 63-68 72-94 99-113 120-124 129-132 148-151 153-156 158 169-172 174 179-182 191 193 196 198 199 203",
      "51 53 55 57 134 160 162 194 200 207 210 212 214 216 219 230-232 234 236 237 240-248",
      "9 10 14 15 133 135 146 208",
      "136-139 141 147 213 215 217",
      "140",
      "",
      "12 13" };

  /** The entries, indexed by opcode. */
  protected final OpcodeEntry[] opcodeTable = new OpcodeEntry[256];

  public OpcodeBase()
  {
    for (int i = 0; i < opcodeTable.length; i++)
    {
      opcodeTable[i] = new OpcodeEntry();
      opcodeTable[i].width = 1;
    }
    for (int width = 0; width < WIDTHS.length; width++)
    {
      for (String range : WIDTHS[width].split(" "))
      {
        if (!range.isEmpty())
        {
          int dash = range.indexOf('-');
          int first = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
          int last = dash < 0 ? first : Integer.parseInt(range.substring(dash + 1));
          for (int op = first; op <= last; op++)
          {
            opcodeTable[op].width = width;
          }
        }
      }
    }
  }

  /**
   * Initialize cycle counts in the opcode table: one cycle per opcode.
   */
  public void initCycles()
  {
    for (OpcodeEntry entry : opcodeTable)
    {
      entry.cycles = 1;
    }
  }
}
