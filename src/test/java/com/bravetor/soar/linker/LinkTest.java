package com.bravetor.soar.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTest
{
  @Test
  void writesSharedObjectAndMap(@TempDir Path dir) throws Exception
  {
    SelectionTest.Fixture f = new SelectionTest.Fixture();
    f.immutables("7", "app/Square");
    assertTrue(f.linker(dir.resolve("hello"), false).link());

    byte[] so = Files.readAllBytes(dir.resolve("hello.so"));
    assertEquals(0x7F, so[0]);
    assertEquals("ELF", new String(so, 1, 3, StandardCharsets.ISO_8859_1));
    assertEquals(3, so[16]); // ET_DYN, little-endian
    String text = new String(so, StandardCharsets.ISO_8859_1);
    for (String section : new String[] { ".soar.code", ".soar.entries", ".soar.header", ".soar.image", ".soar.types", ".soar.names",
        ".soar.data", ".soar.classes", ".soar.strings", ".soar.chars", ".soar.refs", ".soar.rodata" })
    {
      assertTrue(text.contains(section + '\0'), section);
    }

    String map = Files.readString(dir.resolve("hello.map"));
    assertTrue(map.contains("descriptor=\"app.Square\""), map);
    assertTrue(map.contains("app.Square.area()I"), map);
    assertFalse(map.contains("app.Circle.area()I"), map);
    String strings = map.substring(map.indexOf("<strings>"), map.indexOf("</strings>"));
    for (String string : new String[] { ">Hi<", ">app.square<", ">app.alias<", ">app_area<", ">app.Shape.area()I<" })
    {
      assertTrue(strings.contains(string), strings);
    }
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
    String err = stderr(() -> assertFalse(new SelectionTest.Fixture().linker(dir.resolve("hello"), true).link()));
    assertTrue(err.contains("debug not supported"), err);
  }
}
