package com.bravetor.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An ordered set with index access.
 *
 * @param <T> the item type
 */
public class ItemList<T> implements Iterable<T>
{
  /** The items in order. */
  private final ArrayList<T> items = new ArrayList<>();

  /** The items, for look-up. */
  private final HashSet<T> set = new HashSet<>();

  /**
   * Add an item.
   *
   * @param item the item
   * @return false if it was already present
   */
  public boolean add(T item)
  {
    return set.add(item) && items.add(item);
  }

  /**
   * @param item an item
   * @return whether it is present
   */
  public boolean contains(T item)
  {
    return set.contains(item);
  }

  /**
   * @return the number of items
   */
  public int size()
  {
    return items.size();
  }

  /**
   * @param index the index
   * @return the item at the index
   */
  public T get(int index)
  {
    return items.get(index);
  }

  @Override
  public Iterator<T> iterator()
  {
    return items.iterator();
  }
}
