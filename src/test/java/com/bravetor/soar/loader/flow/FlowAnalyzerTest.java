package com.bravetor.soar.loader.flow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.ir.BytecodeTranslator;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.is2t.product.error.ErrorCollector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FlowAnalyzerTest
{
  private final LoaderContext context = Samples.context(new ErrorCollector());

  private ClassFile sample() throws Exception
  {
    return ClassFile.parse(Files.readAllBytes(Samples.compile().resolve("sample/Loops.class")), context);
  }

  private Code translate(String name) throws Exception
  {
    // An array lets the lambda store its result; it stays null when no method has that name.
    Code[] method = new Code[1];
    new BytecodeTranslator(context).translateMethods(sample(), (m, code) ->
    {
      if (m.name.equals(name))
        method[0] = code;
    });
    return method[0];
  }

  @Test
  void valuesLiveAcrossACallInterfere() throws Exception
  {
    Code across = translate("across");
    FlowAnalyzer analyzer = new FlowAnalyzer(context);
    across.apply(analyzer);
    int x = across.localTemp(1, (byte) 10).index();
    int y = across.localTemp(2, (byte) 10).index();
    // x and y are both live across the call, so their nodes share an edge.
    assertTrue(analyzer.graph.nodes[x].edges.get(y));
  }

  @Test
  void analysesARevisitedCallOfTheNextMethod() throws Exception
  {
    // One analyzer runs over two methods, so what it keeps from first must not leak into count.
    FlowAnalyzer analyzer = new FlowAnalyzer(context);
    translate("first").apply(analyzer);
    Code count = translate("count");
    count.apply(analyzer);
    // the negated counts of count(Object, Object, Object) I, not those of first, whose guard asked for them
    assertArrayEquals(new int[] { -3, -2 }, analyzer.negated());
    // k is live across a.equals(b) only once the loop is analysed again; b goes at position 1 of the references
    int k = count.localTemp(2, (byte) 3).index();
    assertTrue(analyzer.graph.nodes[k].blocked.stream().anyMatch(r -> Arrays.equals(r, new int[] { 0, 1, 2 })));
  }

  @Test
  void foldsAConstantArithmetic() throws Exception
  {
    BytecodeTranslator translator = new BytecodeTranslator(context);
    Code code = translator.createInitGraph(sample(), "folded".getBytes(StandardCharsets.UTF_8));
    Statement block = code.statements[1];
    TempRef product = code.newTemp((byte) 10);
    // Operator 3 on 6 and 7 must fold to 42.
    block.add(new BinaryAssign(3, product, new IntConstant((byte) 10, 6), new IntConstant((byte) 10, 7), 0));
    TempRef sum = code.newTemp((byte) 10);
    block.add(new BinaryAssign(1, sum, new IntConstant((byte) 10, 6), new IntConstant((byte) 10, 0), 0));
    // finishGraph works on the current graph, so it is set first.
    translator.currentGraph = code;
    translator.finishGraph(code);
    // Steps keep the order they were added: the folded product first, then the sum.
    Assign folded = (Assign) block.body.steps[0];
    assertEquals(product, folded.dest);
    assertEquals(42, ((IntConstant) folded.src).value);
    assertEquals(6, ((IntConstant) ((Assign) block.body.steps[1]).src).value); // 6 + 0
  }
}
