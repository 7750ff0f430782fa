package com.is2t.elf.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ElfFormatterTest
{
  @Test
  void strippedOutputIsElf32WithOnlyTheGlobalSymbol() throws Exception
  {
    ElfFile file = new ElfFile(false);
    ElfFile.Section code = file.addSection(".soar.code", ElfFile.SHT_PROGBITS, ElfFile.SHF_ALLOC, new byte[8], 4);
    ElfSymbol global = new ElfSymbol("exported");
    global.global = true;
    global.define(code.symbol, 4);
    ElfSymbol local = new ElfSymbol("hidden");
    local.define(code.symbol, 0);
    file.addSymbol(local);
    file.addSymbol(global);
    ElfFormatter formatter = new ElfFormatter(null, null);
    formatter.setStripped(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    formatter.write(file, out);

    ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0x464C457F, b.getInt(0));
    assertEquals(1, b.get(4)); // ELFCLASS32
    assertEquals(3, b.getShort(16)); // ET_DYN
    int shoff = b.getInt(32);
    int shnum = b.getShort(48);
    int shstrtab = shoff + 40 * b.getShort(50);
    List<String> names = new ArrayList<>();
    int symtab = -1;
    for (int i = 0; i < shnum; i++)
    {
      names.add(string(b, b.getInt(shstrtab + 16) + b.getInt(shoff + 40 * i)));
      if (b.getInt(shoff + 40 * i + 4) == 2)
      {
        symtab = shoff + 40 * i;
      }
    }
    assertTrue(names.containsAll(List.of(".soar.code", ".symtab", ".strtab", ".shstrtab")), names.toString());
    assertEquals(32, b.getInt(symtab + 20)); // the null symbol and one more
    int symbol = b.getInt(symtab + 16) + 16;
    int strtab = b.getInt(shoff + 40 * b.getInt(symtab + 24) + 16);
    assertEquals("exported", string(b, strtab + b.getInt(symbol)));
    assertEquals(4, b.getInt(symbol + 4));
    assertEquals(1, b.getShort(symbol + 14));
  }

  private static String string(ByteBuffer b, int at)
  {
    StringBuilder s = new StringBuilder();
    for (int i = at; b.get(i) != 0; i++)
    {
      s.append((char) b.get(i));
    }
    return s.toString();
  }
}
