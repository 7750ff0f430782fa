package com.bravetor.soar.loader.classfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.is2t.product.error.ErrorCollector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClassFileTest
{
  private static final Path SOURCE = Paths.get("src/test/resources/sample/Parsed.java");

  private static ClassFile parsed;

  @BeforeAll
  static void compileAndParse() throws Exception
  {
    byte[] bytes = Files.readAllBytes(Samples.compile().resolve("sample/Parsed.class"));
    parsed = ClassFile.parse(bytes, Samples.context(new ErrorCollector()));
  }

  private static String text(byte[] b)
  {
    return new String(b, StandardCharsets.UTF_8);
  }

  private static MethodInfo method(String name)
  {
    return Arrays.stream(parsed.methods).filter(m -> m.name.equals(name)).findFirst().get();
  }

  private static Instruction find(MethodInfo m, int opcode)
  {
    // The instructions array is indexed by bytecode offset and holds null between instructions;
    // the opcode is masked since values above 127 are negative as a byte.
    return Arrays.stream(m.instructions).filter(i -> i != null && (i.opcode & 0xff) == opcode).findFirst().get();
  }

  private static int lineOf(String code) throws Exception
  {
    // indexOf is zero-based, so + 1 gives the source line; a missing line gives 0.
    return Files.readAllLines(SOURCE).indexOf(code) + 1;
  }

  @Test
  void readsTheClassAndItsMethods()
  {
    assertEquals("sample/Parsed", text(parsed.thisClass.getName()));
    assertEquals("java/lang/Object", text(parsed.header.superClass.getName()));
    assertEquals("count", text(parsed.fields[0].key.getName()));
    String[] names = Arrays.stream(parsed.methods).map(m -> m.name).toArray(String[]::new);
    // Methods keep their class-file order.
    assertArrayEquals(new String[] { "<init>", "wide", "table", "guarded" }, names);
    MethodInfo guarded = method("guarded");
    assertFalse(guarded.isStatic());
    assertEquals(2, guarded.argumentTypes.length);
    assertEquals(3, guarded.argumentTypes[1].type);
    assertEquals(10, guarded.returnType.type);
    assertTrue(method("wide").isStatic());
  }

  @Test
  void decodesAWideIinc()
  {
    MethodInfo wide = method("wide");
    // 0x84 is iinc; 1000 does not fit its signed byte, so javac emits the wide form of 6 bytes:
    // wide, iinc and two 2-byte operands.
    Instruction iinc = find(wide, 0x84);
    assertTrue(iinc.wide);
    assertEquals(6, iinc.length());
    assertEquals(0, iinc.readUnsignedShort(1));
    assertEquals(1000, iinc.readShort(3));
    assertArrayEquals("i".getBytes(StandardCharsets.UTF_8), wide.localName(0, iinc.offset));
    List<String> visits = new ArrayList<>();
    iinc.accept(new ClassFileVisitor()
    {
      @Override
      public void visitIncrementOrNegate(Instruction op)
      {
        visits.add("iinc");
      }
    });
    assertEquals(List.of("iinc"), visits);
    // The next instruction starts right after the wide iinc, at offset + length.
    assertNotNull(wide.instructions[iinc.offset + iinc.length()]);
  }

  @Test
  void decodesATableswitchWithItsPadding()
  {
    MethodInfo table = method("table");
    // 0xaa is tableswitch.
    Instruction sw = find(table, 0xaa);
    // The operands begin at the next multiple of 4 after the opcode; offset 5 gives (9 & ~3) - 5 =
    // 3, opcode byte included.
    int pad = (sw.offset + 4 & ~3) - sw.offset;
    assertEquals(0, sw.readInt(pad + 4));
    assertEquals(2, sw.readInt(pad + 8));
    // Default, low and high take 12 bytes, then one 4-byte jump for each of low..high: low 0 and
    // high 2 give 3; at offset 5 that is 3 + 12 + 12 = 27.
    assertEquals(pad + 12 + 3 * 4, sw.length());
    for (int i = 0; i < 4; i++)
    {
      // i = 0 reads the default at pad; i = 1 to 3 read the jumps at pad + 12, pad + 16 and pad +
      // 20; each must land on an instruction.
      assertNotNull(table.instructions[sw.offset + sw.readInt(pad + 4 * (i == 0 ? 0 : i + 2))]);
    }
    assertNotNull(table.instructions[sw.offset + sw.length()]);
  }

  @Test
  void readsTheExceptionHandlers()
  {
    MethodInfo guarded = method("guarded");
    assertEquals(1, guarded.exceptionHandlers.length);
    ExceptionHandler h = guarded.exceptionHandlers[0];
    assertEquals("java/lang/ArrayIndexOutOfBoundsException", text(h.catchType.getName()));
    assertTrue(h.startPc < h.endPc && h.endPc <= h.handlerPc);
    // 0x4d is astore_2: the handler first stores the caught exception in local 2.
    assertEquals(0x4d, guarded.instructions[h.handlerPc].opcode & 0xff);
    assertEquals(0, method("wide").exceptionHandlers.length);
  }

  @Test
  void readsTheLineNumbers() throws Exception
  {
    LineNumber[] lines = method("guarded").lineNumbers;
    // Compared with the text of the source line, so editing Parsed.java moves the expected number.
    assertEquals(lineOf("      return a[0];"), lines[0].line);
    assertEquals(0, lines[0].startPc);
    for (int i = 1; i < lines.length; i++)
    {
      assertTrue(lines[i - 1].startPc <= lines[i].startPc);
    }
    assertEquals(lineOf("    i += 1000;"), method("wide").lineNumbers[0].line);
  }
}
