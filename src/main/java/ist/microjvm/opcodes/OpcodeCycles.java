/*
 * Adjusts the shared opcode table after the base class has filled it in. The override first runs
 * the inherited setup, then gives a fixed cycle count to a chosen set of entries. Two of those
 * entries also get a new width and stack-slot count.
 */
package ist.microjvm.opcodes;

public class OpcodeCycles extends OpcodeBase
{
   /**
    * Holds 0 until initCycles runs, then 4, the count copied into every entry listed below.
    */
   public int defaultCycles;

   /**
    * initialize cycle counts in the opcode table
    */
   @Override
   public void initCycles()
   {
      // The inherited setup runs first, so the values written below win over anything it writes
      // for the same entries.
      super.initCycles();

      // nombre de cycles par défaut
      defaultCycles = 4;

      opcodeTable[146].cycles = defaultCycles;
      opcodeTable[147].cycles = defaultCycles;

      opcodeTable[133].cycles = defaultCycles;
      opcodeTable[134].cycles = defaultCycles;
      opcodeTable[135].cycles = defaultCycles;
      opcodeTable[136].cycles = defaultCycles;
      opcodeTable[137].cycles = defaultCycles;
      opcodeTable[138].cycles = defaultCycles;
      opcodeTable[139].cycles = defaultCycles;
      opcodeTable[140].cycles = defaultCycles;

      opcodeTable[207].cycles = defaultCycles;
      opcodeTable[209].cycles = defaultCycles;
      opcodeTable[208].cycles = defaultCycles;
      opcodeTable[210].cycles = defaultCycles;

      opcodeTable[213].cycles = defaultCycles;
      opcodeTable[214].cycles = defaultCycles;
      opcodeTable[215].cycles = defaultCycles;
      opcodeTable[216].cycles = defaultCycles;
      opcodeTable[219].cycles = defaultCycles;
      opcodeTable[249].cycles = defaultCycles;
      opcodeTable[141].cycles = defaultCycles;


      // ces deux opcodes ont aussi une largeur et un nombre de "stack slots" particuliers
      OpcodeEntry astore =  opcodeTable[14];
      // Entry 14 ends up with width 6, 3 stack slots and 4 cycles; entry 15 below differs only in
      // having 2 stack slots.
      astore.width = 6;
      astore.stackSlots = 3;
      astore.cycles = defaultCycles;

      OpcodeEntry istore =  opcodeTable[15];
      istore.width = 6;
      istore.stackSlots = 2;
      istore.cycles = defaultCycles;


   }
}
