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
    assertTrue(new SelectionTest.Fixture().linker(dir.resolve("hello"), false).link());

    byte[] so = Files.readAllBytes(dir.resolve("hello.so"));
    assertEquals(0x7F, so[0]);
    assertEquals("ELF", new String(so, 1, 3, StandardCharsets.ISO_8859_1));
    assertEquals(3, so[16]); // ET_DYN, little-endian
    String text = new String(so, StandardCharsets.ISO_8859_1);
    for (String section : new String[] { ".soar.code", ".soar.entries", ".soar.header", ".soar.image" })
    {
      assertTrue(text.contains(section + '\0'), section);
    }

    String map = Files.readString(dir.resolve("hello.map"));
    assertTrue(map.contains("descriptor=\"app.Square\""), map);
    assertTrue(map.contains("app.Square.area()I"), map);
    assertFalse(map.contains("app.Circle.area()I"), map);
  }

  @Test
  void refusesDebug(@TempDir Path dir)
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try
    {
      assertFalse(new SelectionTest.Fixture().linker(dir.resolve("hello"), true).link());
    }
    finally
    {
      System.setErr(err);
    }
    assertTrue(out.toString().contains("debug not supported"), out.toString());
  }
}
