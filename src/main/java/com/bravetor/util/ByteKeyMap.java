package com.bravetor.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map that keeps the insertion order; <code>byte[]</code> keys are compared by content.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ByteKeyMap<K, V>
{
  /** The keys, by look-up key. */
  private final LinkedHashMap<Object, K> keys = new LinkedHashMap<>();

  /** The values, by look-up key. */
  private final LinkedHashMap<Object, V> values = new LinkedHashMap<>();

  private static Object lookup(Object key)
  {
    return key instanceof byte[] ? ByteBuffer.wrap((byte[]) key) : key;
  }

  /**
   * @param key a key
   * @return its value, or <code>null</code>
   */
  public V get(K key)
  {
    return values.get(lookup(key));
  }

  /**
   * Set the value of a key.
   *
   * @param key the key
   * @param value the value
   * @return true if the key is new
   */
  public boolean put(K key, V value)
  {
    Object k = lookup(key);
    boolean added = keys.putIfAbsent(k, key) == null;
    values.put(k, value);
    return added;
  }

  /**
   * @return the keys, in insertion order
   */
  public Iterable<K> keys()
  {
    return new ArrayList<>(keys.values());
  }

  /**
   * @return the values, in insertion order
   */
  public Iterable<V> values()
  {
    return new ArrayList<>(values.values());
  }

  /**
   * @return the number of keys
   */
  public int size()
  {
    return values.size();
  }

  /**
   * Copy the values, in insertion order.
   *
   * @param target an array of the value type
   * @return the values
   */
  public V[] toArray(V[] target)
  {
    return values.values().toArray(target);
  }
}
