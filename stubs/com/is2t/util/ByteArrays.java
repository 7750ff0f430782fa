// Stand-in for the IS2T utility library: searches in byte arrays.
package com.is2t.util;

/**
 * Linear searches in byte arrays.
 */
public final class ByteArrays
{
  private ByteArrays()
  {
  }

  /**
   * @param array the bytes
   * @param value the byte to find
   * @return the index of the first occurrence, or -1
   */
  public static int indexOf(byte[] array, byte value)
  {
    return indexOfFrom(array, 0, value);
  }

  /**
   * @param array the bytes
   * @param from the index where the search starts
   * @param value the byte to find
   * @return the index of the first occurrence at or after <code>from</code>, or -1
   */
  public static int indexOfFrom(byte[] array, int from, byte value)
  {
    for (int i = from; i < array.length; i++)
    {
      if (array[i] == value)
        return i;
    }
    return -1;
  }

  /**
   * @param array the bytes
   * @param value the byte to find
   * @return the index of the last occurrence, or -1
   */
  public static int lastIndexOf(byte[] array, byte value)
  {
    int i = array.length;
    while (--i >= 0 && array[i] != value)
      ;
    return i;
  }
}
