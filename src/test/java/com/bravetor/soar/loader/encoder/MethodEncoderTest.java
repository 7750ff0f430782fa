package com.bravetor.soar.loader.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.bravetor.soar.image.CodeInfo;
import com.bravetor.soar.image.Relocation;
import com.bravetor.soar.image.StringRelocation;
import com.bravetor.soar.image.TypeRelocation;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.ProgramBuilder;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.loader.resolve.Resolver;
import com.bravetor.soar.model.key.MethodKey;
import com.is2t.product.error.ErrorCollector;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MethodEncoderTest
{
  private static final LoaderContext context = Samples.context(new ErrorCollector());

  private static final Map<String, Code> translated = new HashMap<>();

  private static Map<MethodKey, CodeInfo> codes;

  @BeforeAll
  static void encodeTheSample() throws Exception
  {
    ProgramBuilder builder = new ProgramBuilder(context);
    for (String name : new String[] { "Encoded", "Loops" })
    {
      byte[] bytes = Files.readAllBytes(Samples.compile().resolve("sample/" + name + ".class"));
      // The Code is kept before it is encoded, so a test can modify and encode it again.
      builder.translate(ClassFile.parse(bytes, context), (m, code) ->
      {
        translated.put(m.name, code);
        builder.accept(m, code);
      });
    }
    codes = builder.getCodes();
  }

  private static CodeInfo encoded(String name)
  {
    // Matched by name alone, so names must not repeat across Encoded and Loops.
    return codes.values().stream().filter(c -> c.name.equals(name)).findFirst().get();
  }

  /** A reader of the encoded method format. */
  private static class Reader
  {
    final byte[] b;

    int at;

    Reader(byte[] b)
    {
      this.b = b;
    }

    int u8()
    {
      return b[at++] & 0xff;
    }

    int i32()
    {
      // Four bytes, least significant first.
      return u8() | u8() << 8 | u8() << 16 | u8() << 24;
    }

    int c16()
    {
      // Two bytes, unsigned, least significant first.
      return u8() | u8() << 8;
    }

    /**
     * A varint of 7 bits per byte, the high bit telling that more follow, then zigzag-decoded: 3
     * gives -2, 4 gives 2, and 0x96 0x01 gives 150, so 75.
     */
    long l()
    {
      long v = 0;
      int shift = 0;
      int x;
      do
      {
        x = u8();
        v |= (long) (x & 0x7f) << shift;
        shift += 7;
      }
      while ((x & 0x80) != 0);
      return (v >>> 1) ^ -(v & 1);
    }

    void skipBytes()
    {
      int n = (int) l();
      at += n;
    }

    /**
     * A flag byte; only a nonzero flag is followed by a varint.
     */
    void o()
    {
      if (u8() != 0)
        l();
    }

    /**
     * Letters: O an optional varint, L a varint, C 2 bytes, I 4 bytes, any other one byte.
     */
    void skip(String operands)
    {
      for (char c : operands.toCharArray())
      {
        if (c == 'O')
          o();
        else if (c == 'L')
          l();
        else if (c == 'C')
          c16();
        else if (c == 'I')
          i32();
        else
          u8();
      }
    }
  }

  /** The header, read up to the code; its counts are returned, and the reader is left at the code. */
  private static long[] header(Reader r)
  {
    r.i32();
    r.l();
    long constants = r.l();
    for (int i = 0; i < constants; i++)
      r.skip("OL");
    long attributes = r.l();
    // Each attribute is two length-prefixed byte runs.
    for (int i = 0; i < 2 * attributes; i++)
      r.skipBytes();
    long[] counts = { constants, attributes, r.l(), r.l(), r.l(), r.l(), r.l(), r.l(), r.u8(), r.u8(), r.u8(), r.l() };
    r.c16();
    r.at += 6 * (int) counts[11];
    r.i32();
    long targets = r.l();
    if (targets > 0)
    {
      // One bit per target, rounded up to whole bytes: 9 targets take 2 bytes.
      r.at += (int) (targets + 7) / 8;
      for (int i = 0; i < 2 * targets; i++)
        r.l();
      for (int list = 0; list < 2; list++)
      {
        // A single target needs no bitmap for the two lists.
        r.at += targets > 1 ? (int) (targets + 7) / 8 : 0;
        r.skipBytes();
      }
    }
    r.i32();
    return counts;
  }

  /** The opcodes of the code (without calls), each with its offset from the code start and its flagged byte. */
  private static List<int[]> opcodes(Reader r)
  {
    // Indexed by the low 6 bits of the opcode byte; opcode 1 has operands of variable length and
    // is read apart.
    String[] operands = { "", "", "O", "", "LOOC", "C", "", "O", "OO", "OO", "OL", "OL", "", "LOLOO", "OOL", "OO", "",
        "", "OOOL", "OOO", "", "O", "", "", "IO", "O", "O", "OO", "OO", "O", "L", "II" };
    List<int[]> ops = new ArrayList<>();
    int start = r.at;
    while (r.at < r.b.length)
    {
      int op = r.u8();
      // The offset counts from the code start, matching the 16-bit branch targets.
      ops.add(new int[] { op & 0x3f, r.at - 1 - start, op });
      if ((op & 0x3f) == 1)
      {
        // A zero byte stands alone; otherwise an optional varint and a varint follow; then a count
        // of such pairs.
        if (r.b[r.at] != 0)
          r.skip("OL");
        else
          r.u8();
        for (long n = r.l(); n > 0; n--)
          r.skip("OL");
      }
      else
      {
        r.skip(operands[op & 0x3f]);
      }
    }
    return ops;
  }

  @Test
  void writesTheHeaderCounts()
  {
    CodeInfo first = encoded("first");
    long[] counts = header(new Reader(first.payload.code));
    assertEquals(0, counts[0]);
    assertEquals(2, counts[6]);
    assertEquals(first.info.lineNumbers.length, counts[7]);
    assertEquals(1, counts[8]);
    assertEquals(1, counts[9]);
    assertEquals(1, counts[10]);
    assertEquals(1, counts[11]);
    Relocation caught = first.payload.links[0];
    assertTrue(caught instanceof TypeRelocation);
    assertEquals("java/lang/RuntimeException", ((TypeRelocation) caught).getType().toString());
  }

  @Test
  void writesTheOpcodesOfASmallMethod()
  {
    Reader r = new Reader(encoded("plus").payload.code);
    header(r);
    String seq = opcodes(r).stream().map(op -> Integer.toString(op[0])).reduce((a, b) -> a + " " + b).get();
    assertEquals("12 1 12 12 30 13 27 2 31", seq);
  }

  @Test
  void relocatesAStringAtItsOpcode()
  {
    CodeInfo greet = encoded("greet");
    StringRelocation hello = (StringRelocation) Arrays.stream(greet.payload.links)
        .filter(l -> l instanceof StringRelocation).findFirst().get();
    assertEquals("hello", hello.value);
    // The position points at the opcode byte itself, whose low 6 bits give 24.
    assertEquals(24, greet.payload.code[hello.position()] & 0x3f);
  }

  @Test
  void patchesAForwardBranch()
  {
    Reader r = new Reader(encoded("sign").payload.code);
    header(r);
    int codeStart = r.at;
    List<int[]> ops = opcodes(r);
    // Opcode 4 reads "LOOC", its last operand being the target offset from the code start.
    int[] branch = ops.stream().filter(op -> op[0] == 4).findFirst().get();
    Reader at = new Reader(r.b);
    at.at = codeStart + branch[1] + 1;
    at.skip("LOO");
    int target = at.c16();
    assertTrue(target > branch[1]);
    // The target must be the offset of an opcode 12 whose high bit is set.
    assertTrue(ops.stream().anyMatch(op -> op[1] == target && op[0] == 12 && (op[2] & 0x80) != 0));
  }

  @Test
  void rejectsALabelOffsetOver65535()
  {
    Code sign = translated.get("sign");
    Statement branching = Arrays.stream(sign.statements).filter(s -> s.jump instanceof Compare)
        .findFirst().get();
    // The 14000 assignments push the label past the reach of a 16-bit offset; they change the
    // shared "sign" Code for any later use.
    for (int i = 0; i < 14000; i++)
      branching.add(new Assign(new TempRef((byte) 10, 0, 0), new IntConstant((byte) 10, 1), -1));
    LoadErrorFormatter e = assertThrows(LoadErrorFormatter.class,
        () -> new MethodEncoder(context, new Resolver()).encode(sign, sign.targets));
    assertTrue(e.getMessage().startsWith("error 200"), e.getMessage());
  }
}
