package com.bravetor.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps the insertion order.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class IndexedMap<K, V> extends LinkedHashMap<K, V>
{
  /**
   * Copy the values, in insertion order.
   *
   * @param target an array of at least {@link #size()} values
   */
  public void copyTo(V[] target)
  {
    values().toArray(target);
  }
}
