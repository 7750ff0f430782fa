package com.bravetor.soar.loader.classfile;

/**
 * An entry of a line number table: the source line of the code from a bytecode offset on.
 */
public class LineNumber
{
  /** The first bytecode offset of the line. */
  public int startPc;

  /** The source line. */
  public int line;

  /**
   * @param startPc the first bytecode offset of the line
   * @param line the source line
   */
  public LineNumber(int startPc, int line)
  {
    this.startPc = startPc;
    this.line = line;
  }
}
