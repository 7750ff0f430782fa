/*
 * Stand-in for the IS2T product error library: collects, counts and prints the errors and warnings of a tool.
 */
package com.is2t.product.error;

import java.io.PrintStream;

/**
 * Collects the errors and warnings, prints each one with its location and counts them.
 */
public class ErrorCollector
{
  /** The stream the reports are printed to. */
  private final PrintStream out;

  /** The number of errors. */
  private int errors;

  /** The number of warnings. */
  private int warnings;

  /**
   * Create a collector that prints to the standard error stream.
   */
  public ErrorCollector()
  {
    this(System.err);
  }

  /**
   * Create a collector that prints to a stream.
   *
   * @param out the stream
   */
  public ErrorCollector(PrintStream out)
  {
    this.out = out;
  }

  /**
   * @return whether an error was reported
   */
  public boolean hasErrors()
  {
    return errors > 0;
  }

  /**
   * @return the number of errors
   */
  public int getErrorCount()
  {
    return errors;
  }

  /**
   * @return the number of warnings
   */
  public int getWarningCount()
  {
    return warnings;
  }

  /**
   * Report an error.
   *
   * @param error the error
   */
  public void report(ProductError error)
  {
    errors++;
    print("", error);
  }

  /**
   * Report an error at a location.
   *
   * @param location the location of the error
   * @param error the error
   */
  public void report(Location location, ProductError error)
  {
    error.location = location;
    error.line = location.line;
    error.column = location.column;
    report(error);
  }

  /**
   * Report a warning.
   *
   * @param warning the warning
   */
  public void warning(ProductError warning)
  {
    warnings++;
    print("warning: ", warning);
  }

  private void print(String kind, ProductError error)
  {
    String where = error.location == null ? "" : error.location.source + ':' + error.line + ':' + error.column + ": ";
    out.println(where + kind + error.getMessage());
  }
}
