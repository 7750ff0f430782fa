package com.bravetor.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An array-backed list; appending while iterating by index is allowed.
 *
 * @param <E> the element type
 */
public class GrowableList<E> extends ArrayList<E>
{
  /**
   * Append the elements of an array.
   *
   * @param elements the elements
   */
  public void addAll(E[] elements)
  {
    Collections.addAll(this, elements);
  }
}
