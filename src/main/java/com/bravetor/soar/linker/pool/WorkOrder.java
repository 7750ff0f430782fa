package com.bravetor.soar.linker.pool;

/**
 * The schedule counter: items are written in the order in which they were scheduled.
 */
public class WorkOrder
{
  /** The number of items scheduled. */
  private int count;

  /**
   * @return the rank of the next item scheduled
   */
  public int next()
  {
    return count++;
  }
}
