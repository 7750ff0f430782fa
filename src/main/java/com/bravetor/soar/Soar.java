package com.bravetor.soar;

import SOAR2R.core.data.ByteArray;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.ProgramBuilder;
import com.bravetor.soar.loader.ir.IrPrinter;
import com.bravetor.soar.loader.ir.NodePrinter;
import com.bravetor.soar.loader.support.ResourceLoader;
import com.bravetor.util.ExecutionContext;
import com.is2t.product.error.ErrorCollector;

import ist.microjvm.disassembly.MethodDisassembler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The SOAR driver: it starts the job that the command line asks for.
 */
public class Soar
{
  private static final String USAGE =
      "usage: java -jar soar.jar --disassemble <file> <headerOffset> <codeLength>\n"
          + "       java -jar soar.jar --print-ir|--print-tree <input>...";

  /**
   * Start SOAR.
   *
   * @param args the command line
   * @throws IOException when an input cannot be read
   */
  public static void main(String[] args) throws IOException
  {
    if (args.length == 4 && args[0].equals("--disassemble"))
    {
      try
      {
        int headerOffset = Integer.parseInt(args[2]);
        int codeLength = Integer.parseInt(args[3]);
        ByteArray code = new ByteArray(Files.readAllBytes(Paths.get(args[1])));
        System.out.print(new MethodDisassembler().disassemble(headerOffset, code, codeLength));
        return;
      }
      catch (NumberFormatException e)
      {
        // falls through to the usage
      }
    }
    if (args.length >= 2 && (args[0].equals("--print-ir") || args[0].equals("--print-tree")))
    {
      List<Path> inputs = Arrays.stream(args, 1, args.length).map(Paths::get).collect(Collectors.toList());
      ErrorCollector reports = new ErrorCollector();
      LoaderContext context = new LoaderContext(reports, new ExecutionContext(), false, new ResourceLoader(inputs));
      new ProgramBuilder(context).print(args[0].equals("--print-ir") ? IrPrinter::print : code ->
      {
        NodePrinter printer = new NodePrinter();
        code.apply(printer);
        return printer.toString();
      });
      if (reports.hasErrors())
        System.exit(1);
      return;
    }
    System.err.println(USAGE);
    System.exit(2);
  }
}
