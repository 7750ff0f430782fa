package com.bravetor.soar;

import SOAR2R.core.data.ByteArray;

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
