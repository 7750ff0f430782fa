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
    inputs = List.of(Samples.runtime().toString(), Samples.compile().toString(), "src/test/resources/sample/hello.xml");
  }

  /** Link the sample through the driver, and give its exit status. */
  private static int link(Path base, String... options)
  {
    List<String> args = new ArrayList<>(List.of(options));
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
    assertEquals(1, so[5]); // little-endian
    assertEquals(3, so[16]); // ET_DYN
    String text = new String(so, StandardCharsets.ISO_8859_1);
    for (String section : new String[] { ".soar.code", ".soar.entries", ".soar.header", ".soar.image", ".soar.types", ".soar.names",
        ".soar.data", ".soar.classes", ".soar.strings", ".soar.chars", ".soar.refs", ".soar.rodata" })
    {
      assertTrue(text.contains(section + '\0'), section);
    }

    String map = Files.readString(dir.resolve("hello.map"));
    assertTrue(map.contains("descriptor=\"sample.Hello\""), map);
    assertTrue(map.contains("sample.Hello.size()I"), map);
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
  void reportsBadImmutables(@TempDir Path dir)
  {
    assertTrue(errors(dir, "7", "app/Base").contains("app.other: type app.Base is not instantiable"));
    assertTrue(errors(dir, "x1", "app/Square").contains("invalid literal"));
  }

  private static String errors(Path dir, String side, String type)
  {
    SelectionTest.Fixture f = new SelectionTest.Fixture();
    f.immutables(side, type);
    return stderr(() -> f.linker(dir.resolve("bad"), false).link());
  }

  private static String stderr(Runnable run)
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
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
