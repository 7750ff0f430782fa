package com.bravetor.soar;

import SOAR2R.core.data.ByteArray;

import com.bravetor.soar.config.Endianness;
import com.bravetor.soar.linker.ClassBuildContext;
import com.bravetor.soar.linker.LinkContext;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.ProgramBuilder;
import com.bravetor.soar.loader.ir.IrPrinter;
import com.bravetor.soar.loader.ir.NodePrinter;
import com.bravetor.soar.loader.support.ResourceLoader;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.support.LinkerConfig;
import com.bravetor.util.ExecutionContext;
import com.bravetor.util.MemoryAreas;
import com.is2t.product.error.ErrorCollector;

import ist.microjvm.MachineSpec;
import ist.microjvm.disassembly.MethodDisassembler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The SOAR driver: it starts the job that the command line asks for.
 */
public class Soar
{
  private static final String USAGE =
      "usage: java -jar soar.jar --main <class> [-o|--output <base>] [--feature] [--big-endian] [--max-threads <n>]\n"
          + "           [--describe-all-types] [--debug] [-v|--verbose] <input>...\n"
          + "       java -jar soar.jar --disassemble <file> <headerOffset> <codeLength>\n"
          + "       java -jar soar.jar --print-ir|--print-tree <input>...";

  private final Preferences preferences;

  private final ErrorCollector reports;

  /**
   * Create an instance.
   *
   * @param preferences the preferences
   * @param reports the collector of the errors and warnings
   */
  public Soar(Preferences preferences, ErrorCollector reports)
  {
    this.preferences = preferences;
    this.reports = reports;
  }

  /**
   * @return the errors and warnings reported
   */
  public ErrorCollector getReports()
  {
    return reports;
  }

  /**
   * @return the preferences
   */
  public Preferences getPreferences()
  {
    return preferences;
  }

  /**
   * Test whether the log lines of a level are printed: they are with the verbose preference.
   *
   * @param level the level
   * @param always unused
   * @return whether they are printed
   */
  public boolean isLogEnabled(int level, boolean always)
  {
    return preferences.verbose;
  }

  /**
   * Print a log line to the error stream.
   *
   * @param level the level
   * @param message the line
   */
  public void log(int level, String message)
  {
    System.err.println(message);
  }

  /**
   * Start SOAR, and exit with a status other than 0 when it fails.
   *
   * @param args the command line
   * @throws IOException when an input cannot be read
   */
  public static void main(String[] args) throws IOException
  {
    int status = run(args);
    if (status != 0)
      System.exit(status);
  }

  /**
   * Run the job of a command line.
   *
   * @param args the command line
   * @return the exit status: 0, 1 when an error was reported, 2 for a wrong command line
   * @throws IOException when an input cannot be read
   */
  public static int run(String[] args) throws IOException
  {
    if (args.length == 4 && args[0].equals("--disassemble"))
    {
      try
      {
        int headerOffset = Integer.parseInt(args[2]);
        int codeLength = Integer.parseInt(args[3]);
        ByteArray code = new ByteArray(Files.readAllBytes(Paths.get(args[1])));
        System.out.print(new MethodDisassembler().disassemble(headerOffset, code, codeLength));
        return 0;
      }
      catch (NumberFormatException e)
      {
        // falls through to the usage
      }
    }
    Preferences preferences = new Preferences();
    List<Path> inputs = new ArrayList<>();
    String mode = null;
    String mainClass = null;
    boolean feature = false;
    try
    {
      for (int i = 0; i < args.length; i++)
      {
        switch (args[i])
        {
          case "--main":
            mainClass = args[++i];
            break;
          case "-o":
          case "--output":
            preferences.outputBaseName = args[++i];
            break;
          case "--feature":
            feature = true;
            break;
          case "--big-endian":
            preferences.endianness = Endianness.BIG_ENDIAN;
            break;
          case "--max-threads":
            preferences.maxThreads = Integer.parseInt(args[++i]);
            break;
          case "--describe-all-types":
            preferences.allTypesDescribed = true;
            break;
          case "--debug":
            preferences.debug = true;
            break;
          case "-v":
          case "--verbose":
            preferences.verbose = true;
            break;
          case "--print-ir":
          case "--print-tree":
            mode = args[i];
            break;
          default:
            if (args[i].startsWith("-"))
              throw new IllegalArgumentException(args[i]);
            inputs.add(Paths.get(args[i]));
        }
      }
    }
    catch (IndexOutOfBoundsException | IllegalArgumentException e)
    {
      inputs.clear();
    }
    if (inputs.isEmpty() || (mode == null && mainClass == null))
    {
      System.err.println(USAGE);
      return 2;
    }
    preferences.outputBaseName = Paths.get(preferences.outputBaseName).toAbsolutePath().toString();
    Soar soar = new Soar(preferences, new ErrorCollector());
    ExecutionContext runtime = new ExecutionContext();
    ProgramBuilder builder = new ProgramBuilder(new LoaderContext(soar, runtime, new MachineSpec(), new ResourceLoader(inputs)));
    if (mode != null)
    {
      builder.print(mode.equals("--print-ir") ? IrPrinter::print : code ->
      {
        NodePrinter printer = new NodePrinter();
        code.apply(printer);
        return printer.toString() + "\n";
      });
    }
    else
    {
      Program program = builder.build(mainClass);
      LinkerConfig config = new LinkerConfig(runtime, new MemoryAreas());
      (feature ? new LinkContext(soar, config, program) : new ClassBuildContext(soar, config, program)).link();
    }
    return soar.getReports().hasErrors() ? 1 : 0;
  }
}
