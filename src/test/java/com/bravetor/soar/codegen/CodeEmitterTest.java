package com.bravetor.soar.codegen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.linker.ClassBuildContext;
import com.bravetor.soar.linker.SelectionTest;
import com.bravetor.soar.linker.ToSharedAdapter;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.writer.DefaultInstructionWriter;
import com.is2t.elf.model.ElfFile;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeEmitterTest
{
  @Test
  void laysOutAnObjectAndAnIntArray(@TempDir Path dir)
  {
    SelectionTest.Fixture f = new SelectionTest.Fixture();
    f.immutables("7", "app/Square");
    ClassBuildContext linker = f.linker(dir.resolve("app"), false);
    assertTrue(linker.link());

    // The Square {side = 7, label = null}, then the int[] {2, 3, 5}
    DefaultInstructionWriter writer = new DefaultInstructionWriter(linker);
    // The section is aligned to 4 and starts with the rodata symbol, so block offsets are
    // positions in the section.
    writer.startSection(BufferWriter.RODATA_SECTION, 4, writer.getRodataSymbol());
    new CodeEmitter(new RodataBuilder(linker, linker.getSymbolTable()), new ToSharedAdapter(linker, writer), writer).visitAll(f.blocks.subList(0, 2));
    writer.endBlock();
    ElfFile.Section rodata = Arrays.stream(writer.getElfFile().getSections()).filter(s -> s.name.equals(".soar.rodata")).findFirst().get();

    // The header words hold 0 because the addend is 0 and a relocation fills in the address. The
    // object takes 4 + 4 + 4 = 12 bytes, so the array starts at 12.
    assertArrayEquals(new byte[] {
        0, 0, 0, 0, /* side */ 7, 0, 0, 0, /* label */ 0, 0, 0, 0,
        0, 0, 0, 0, /* length */ 3, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 5, 0, 0, 0 }, rodata.bytes);
    // The object header is one word, the array header two; each header word refers to the selector of the type
    assertEquals(0, writer.getSymbol(f.blocks.get(0)).value);
    assertEquals(12, writer.getSymbol(f.blocks.get(1)).value);
    // Only the header words are relocated; the null label and the array elements are not.
    assertArrayEquals(new int[] { 0, 12 }, rodata.relocations.stream().mapToInt(r -> r.offset).toArray());
    assertEquals("selector app/Square", rodata.relocations.get(0).symbol.name);
    assertEquals("selector [I", rodata.relocations.get(1).symbol.name);
  }
}
