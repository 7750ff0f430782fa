package com.bravetor.soar.loader.flow;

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

import org.junit.jupiter.api.Test;

class FlowAnalyzerTest
{
  private final LoaderContext context = Samples.context(new ErrorCollector());

  private ClassFile sample() throws Exception
  {
    return ClassFile.parse(Files.readAllBytes(Samples.compile().resolve("sample/Loops.class")), context);
  }

  @Test
  void valuesLiveAcrossACallInterfere() throws Exception
  {
    Code[] across = new Code[1];
    new BytecodeTranslator(context).translateMethods(sample(), (m, code) ->
    {
      if (m.name.equals("across"))
        across[0] = code;
    });
    FlowAnalyzer analyzer = new FlowAnalyzer(context);
    across[0].apply(analyzer);
    int x = across[0].localTemp(1, (byte) 10).index();
    int y = across[0].localTemp(2, (byte) 10).index();
    assertTrue(analyzer.graph.nodes[x].edges.get(y));
  }

  @Test
  void foldsAConstantArithmetic() throws Exception
  {
    BytecodeTranslator translator = new BytecodeTranslator(context);
    Code code = translator.createInitGraph(sample(), "folded".getBytes(StandardCharsets.UTF_8));
    Statement block = code.statements[1];
    TempRef product = code.newTemp((byte) 10);
    block.add(new BinaryAssign(3, product, new IntConstant((byte) 10, 6), new IntConstant((byte) 10, 7), 0));
    translator.currentGraph = code;
    translator.finishGraph(code);
    Assign folded = (Assign) block.body.steps[0];
    assertEquals(product, folded.dest);
    assertEquals(42, ((IntConstant) folded.src).value);
  }
}
