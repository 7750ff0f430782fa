package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PrintIrTest
{
  /**
   * System.out is restored even when main throws. Tests that print at the same time would share
   * the redirected stream.
   */
  private static String run(String mode) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    try
    {
      Soar.main(new String[] { mode, Samples.compile().resolve("sample/Loops.class").toString() });
    }
    finally
    {
      System.setOut(out);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

  /** The listing of one method. */
  private static String method(String listing, String name)
  {
    // A listing starts with a blank line, then the method name and a colon.
    int start = listing.indexOf("\n\n" + name + ":\n");
    int end = listing.indexOf("\n\n", start + 2);
    // The last method has no following blank line, so it runs to the end.
    return listing.substring(start, end < 0 ? listing.length() : end);
  }

  @Test
  void printsTheIr() throws Exception
  {
    String ir = run("--print-ir");
    String loop = method(ir, "sum");
    // Each assertion passes the listing as its message, so a failure shows what was printed.
    assertTrue(loop.contains("if L2_i(1:0)  >=  L0_n(1:-1) branch 5"), loop);
    assertTrue(loop.contains("L2_i(1:0) = L2_i(1:0) + 1;\ngoto 3;"), loop);
    assertTrue(loop.contains("[3]*1"), loop);
    assertTrue(method(ir, "pick").contains("table switch L0_k"), ir);
    assertTrue(method(ir, "sparse").contains("lookupswitch L0_k(1:-1)\n["), ir);
    String guarded = method(ir, "first");
    assertTrue(guarded.contains("T2(1:-1) = L0_values(0:-1)[0];"), guarded);
    assertTrue(guarded.contains("catch T1(0:0)\n          L1_e(0:0) = T1(0:0);"), guarded);
    String lock = method(ir, "add");
    assertTrue(lock.contains("[1]       synchronize enter(L0_this(0:-1));"), lock);
    assertTrue(lock.contains("catch T4(0:0)\n          synchronize exit(L0_this(0:-1));\n          throw T4(0:0);"), lock);
    assertTrue(lock.contains("[4]       synchronize exit(L0_this(0:-1));\n          return"), lock);
    assertTrue(method(ir, "across").contains("T4(1:0) = sample/Loops.sum T3(1:0)"), ir);
    String next = method(ir, "next");
    assertTrue(next.contains("T2(1:0) = L1_i(1:-1);\n          load L1_i(1:-1)\n          L1_i(1:-1) = L1_i(1:-1) + 1;\n"
        + "          T3(1:0) = L0_values(0:-1)[T2(1:0)];"), next);
  }

  @Test
  void printsTheTree() throws Exception
  {
    String tree = run("--print-tree");
    assertTrue(tree.contains("instr.Compare operator = 16"), tree);
    assertTrue(tree.contains("instr.TableSwitch"), tree);
    assertTrue(tree.contains("instr.Catch"), tree);
    assertTrue(tree.contains("instr.Monitor"), tree);
    assertTrue(tree.contains("instr.Invoke3 sample/Loops.sum(I)I"), tree);
    assertTrue(tree.contains("\nsum\nvariables "), tree);
  }
}
