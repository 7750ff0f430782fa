package com.bravetor.soar;

import com.bravetor.soar.config.Endianness;

/**
 * The options of a run.
 */
public class Preferences
{
  /** The byte order of the target. */
  public Endianness endianness = Endianness.LITTLE_ENDIAN;

  /** Whether the log lines are printed. */
  public boolean verbose;

  /** Whether debug output is asked for. */
  public boolean debug;

  /** The maximum number of threads of the target. */
  public int maxThreads = 1;

  /** The path of the output files, without extension. */
  public String outputBaseName = "soar";

  /** Whether the image describes all the types. */
  public boolean allTypesDescribed;

  /**
   * @return the path of the output files, without extension
   */
  public String getOutputBaseName()
  {
    return outputBaseName;
  }

  /**
   * @return whether the image describes all the types
   */
  public boolean describeAllTypes()
  {
    return allTypesDescribed;
  }
}
