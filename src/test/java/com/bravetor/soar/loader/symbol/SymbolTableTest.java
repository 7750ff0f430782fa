package com.bravetor.soar.loader.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravetor.soar.Samples;
import com.is2t.product.error.ErrorCollector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SymbolTableTest
{
  @Test
  void keepsTheFirstOfADuplicate()
  {
    ErrorCollector reports = new ErrorCollector(new PrintStream(new ByteArrayOutputStream()));
    SymbolTable table = new SymbolTable(Samples.context(reports));
    table.define("Java_a_B_f", "a.B", "a.B.f()V");
    // A second definition of the same name gives a warning, not an error, and the first address
    // stays.
    table.define("Java_a_B_f", "a.C", "a.C.f()V");
    assertEquals(1, reports.getWarningCount());
    assertEquals(0, reports.getErrorCount());
    assertEquals("a.B.f()V", table.lookup("Java_a_B_f".toCharArray()).address);
    // The duplicate adds no entry.
    assertEquals(1, table.values().length);
  }
}
