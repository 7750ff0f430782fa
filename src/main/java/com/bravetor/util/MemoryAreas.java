package com.bravetor.util;

/**
 * The memory areas of the target.
 */
public class MemoryAreas
{
  /**
   * Convert chars to the form the target stores.
   *
   * @param chars the chars
   * @return a copy of the chars as the target stores them
   */
  public char[] convert(char[] chars)
  {
    return chars.clone();
  }
}
