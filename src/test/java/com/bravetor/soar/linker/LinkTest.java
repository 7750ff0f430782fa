package com.bravetor.soar.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.bravetor.soar.Soar;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTest
{
  /** The inputs: the mini runtime, the samples and their immutables. */
  private static List<String> inputs;

  @BeforeAll
  static void compile() throws IOException
  {
    // Both compile calls are synchronized and rebuild their directories every time this runs.
    inputs = List.of(Samples.runtime().toString(), Samples.compile().toString(), "src/test/resources/sample/hello.xml");
  }

  /** Link the sample through the driver, and give its exit status. */
  private static int link(Path base, String... options)
  {
    List<String> args = new ArrayList<>(List.of(options));
    // Outputs go to base plus .so and .map, as the checks below read them.
    args.addAll(List.of("-o", base.toString()));
    args.addAll(inputs);
    try
    {
      return Soar.run(args.toArray(new String[0]));
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  @Test
  void writesSharedObjectAndMap(@TempDir Path dir) throws Exception
  {
    assertEquals(0, link(dir.resolve("hello"), "--main", "sample.Hello"));

    byte[] so = Files.readAllBytes(dir.resolve("hello.so"));
    assertEquals(0x7F, so[0]);
    assertEquals("ELF", new String(so, 1, 3, StandardCharsets.ISO_8859_1));
    // e_ident byte 5 is the data encoding: 1 little-endian, 2 big-endian.
    assertEquals(1, so[5]); // little-endian
    // e_type is a half-word at 16, so its low byte is at 16 in little-endian and at 17 in
    // big-endian.
    assertEquals(3, so[16]); // ET_DYN
    String text = new String(so, StandardCharsets.ISO_8859_1);
    for (String section : new String[] { ".soar.code", ".soar.entries", ".soar.header", ".soar.image", ".soar.types", ".soar.names",
        ".soar.data", ".soar.classes", ".soar.strings", ".soar.chars", ".soar.refs", ".soar.rodata" })
    {
      // Section names are NUL-terminated, so the trailing NUL stops a longer name that starts with
      // this one from matching.
      assertTrue(text.contains(section + '\0'), section);
    }

    String map = Files.readString(dir.resolve("hello.map"));
    assertTrue(map.contains("descriptor=\"sample.Hello\""), map);
    assertTrue(map.contains("sample.Hello.size()I"), map);
    // The method is never reached from the main class, so it is left out of the map.
    assertFalse(map.contains("sample.Hello.dead()I"), map);
    String strings = map.substring(map.indexOf("<strings>"), map.indexOf("</strings>"));
    for (String string : new String[] { ">Hi<", ">sample.hello<", ">sample.alias<", ">Java_sample_Hello_tick<", ">sample.Hello.tick()I<" })
    {
      assertTrue(strings.contains(string), strings);
    }

    assertEquals(0, link(dir.resolve("big"), "--big-endian", "--main", "sample.Hello"));
    byte[] big = Files.readAllBytes(dir.resolve("big.so"));
    assertEquals(2, big[5]); // big-endian
    assertEquals(3, big[17]); // ET_DYN
  }

  @Test
  void linksAFeature(@TempDir Path dir) throws Exception
  {
    assertEquals(0, link(dir.resolve("feature"), "--feature", "--describe-all-types", "--main", "sample.Feature"));

    String map = Files.readString(dir.resolve("feature.map"));
    assertTrue(map.contains("<type descriptor=\"sample.Feature\" isRoot=\"true\" hasRuntimeName=\"true\" concreteClass=\"true\""
        + " api=\"true\"/>"), map);
    assertTrue(map.contains("<method descriptor=\"sample.Sized.twice()I\" api="), map);
    List<String> image = relocated(Files.readAllBytes(dir.resolve("feature.so")), ".rel.soar.image");
    assertTrue(image.contains("sample/Sized.size()I"), image.toString()); // inherited from sample.Measured
  }

  /** The names of the symbols that the relocations of a section of a little-endian ELF32 file refer to. */
  private static List<String> relocated(byte[] so, String section)
  {
    // Only little-endian ELF32 is read: section headers are 40 bytes, with sh_name at 0, sh_offset
    // at 16, sh_size at 20 and sh_link at 24.
    ByteBuffer b = ByteBuffer.wrap(so).order(ByteOrder.LITTLE_ENDIAN);
    int headers = b.getInt(0x20);
    // e_shstrndx at 0x32 selects the header of the section name table; its sh_offset is at 16.
    int names = b.getInt(headers + 40 * b.getShort(0x32) + 16);
    List<String> symbols = new ArrayList<>();
    // e_shnum at 0x30 gives the number of section headers.
    for (int h = headers; h < headers + 40 * b.getShort(0x30); h += 40)
    {
      if (string(so, names + b.getInt(h)).equals(section))
      {
        // A relocation section links to its symbol table.
        int symtab = headers + 40 * b.getInt(h + 24);
        // The symbol table in turn links to its string table.
        int strtab = b.getInt(headers + 40 * b.getInt(symtab + 24) + 16);
        // REL entries are 8 bytes; the symbol index is the top 24 bits of r_info.
        for (int r = b.getInt(h + 16); r < b.getInt(h + 16) + b.getInt(h + 20); r += 8)
        {
          // Symbol entries are 16 bytes with st_name first.
          symbols.add(string(so, strtab + b.getInt(b.getInt(symtab + 16) + 16 * (b.getInt(r + 4) >>> 8))));
        }
      }
    }
    return symbols;
  }

  private static String string(byte[] bytes, int at)
  {
    int end = at;
    // Reads up to the NUL; a string without one runs past the array and throws.
    while (bytes[end] != 0)
    {
      end++;
    }
    return new String(bytes, at, end - at, StandardCharsets.ISO_8859_1);
  }

  @Test
  void reportsBadImmutables(@TempDir Path dir) throws IOException
  {
    assertTrue(errors(dir, "7", "app/Base").contains("app.other: type app.Base is not instantiable"));
    assertTrue(errors(dir, "x1", "app/Square").contains("invalid literal"));
    Path empty = Files.writeString(dir.resolve("empty.xml"), "<immutables name='e'>\n<object id='sample.empty' type='sample.Hello'/>\n</immutables>");
    String err = stderr(() -> assertEquals(1, link(dir.resolve("hello"), "--main", "sample.Hello", empty.toString())));
    assertTrue(err.contains(empty + ":2:") && err.contains("no value for field text in sample.Hello"), err);
  }

  private static String errors(Path dir, String side, String type)
  {
    SelectionTest.Fixture f = new SelectionTest.Fixture();
    f.immutables(side, type);
    // Only the printed errors are checked, not what link returns.
    return stderr(() -> f.linker(dir.resolve("bad"), false).link());
  }

  private static String stderr(Runnable run)
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Errors are caught and decoded in the default charset; the old stream is always restored.
    System.setErr(new PrintStream(out, true));
    try
    {
      run.run();
    }
    finally
    {
      System.setErr(err);
    }
    return out.toString();
  }

  @Test
  void refusesDebug(@TempDir Path dir)
  {
    String err = stderr(() -> assertEquals(1, link(dir.resolve("hello"), "--debug", "--main", "sample.Hello")));
    assertTrue(err.contains("debug not supported"), err);
  }

  @Test
  void reportsAMissingClass(@TempDir Path dir)
  {
    String err = stderr(() -> assertEquals(1, link(dir.resolve("hello"), "--main", "sample.Nope")));
    assertTrue(err.contains("type sample.Nope not found"), err);
  }
}
