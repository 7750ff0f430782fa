package com.bravetor.soar;

import SOAR2R.core.data.ByteArray;
import com.is2t.product.error.ErrorCollector;

import ist.microjvm.disassembly.MethodDisassembler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The SOAR driver: it starts the job that the command line asks for.
 */
public class Soar
{
  private static final String USAGE =
      "usage: java -jar soar.jar --disassemble <file> <headerOffset> <codeLength>";

  private final Preferences preferences;

  private final ErrorCollector reports = new ErrorCollector();

  /**
   * Create an instance.
   *
   * @param preferences the preferences
   */
  public Soar(Preferences preferences)
  {
    this.preferences = preferences;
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
    System.err.println(USAGE);
    System.exit(2);
  }
}
