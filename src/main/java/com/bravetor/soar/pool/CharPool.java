package com.bravetor.soar.pool;

import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.util.IndexedMap;

import java.util.ArrayList;

/**
 * The chars of the strings, each distinct sequence once.
 */
public class CharPool
{
  private final ArrayList<char[]> added = new ArrayList<>();
  private final ArrayList<char[]> loaded = new ArrayList<>();
  private IndexedMap<Object, Integer> table = new IndexedMap<>();
  private int size;

  /**
   * Add a sequence.
   *
   * @param chars the chars
   */
  public void add(char[] chars)
  {
    added.add(chars);
  }

  /**
   * Give each distinct sequence its index in the pool.
   *
   * @param table the table of the pooled items, where the indexes go
   */
  public void load(IndexedMap<Object, Integer> table)
  {
    this.table = table;
    for (char[] chars : added)
    {
      String key = new String(chars);
      if (table.get(key) == null)
      {
        table.put(key, size);
        loaded.add(chars);
        size += chars.length;
      }
    }
  }

  /**
   * @return the number of chars
   */
  public int size()
  {
    return size;
  }

  /**
   * @param chars a loaded sequence
   * @return its index in the pool
   */
  public int intern(char[] chars)
  {
    Integer index = table.get(new String(chars));
    assert index != null;
    return index;
  }

  /**
   * Write the chars, two bytes each.
   *
   * @param writer the writer
   */
  public void writeTo(BufferWriter writer)
  {
    for (char[] chars : loaded)
    {
      for (char c : chars)
      {
        writer.getHandle(2).putShort(writer.position(), (short) c);
        writer.skip(2);
      }
    }
  }
}
