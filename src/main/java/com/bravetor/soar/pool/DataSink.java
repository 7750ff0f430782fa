package com.bravetor.soar.pool;

import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.util.IndexedMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The bytes of the names of the constant pool, each distinct sequence once.
 */
public class DataSink
{
  private final ArrayList<byte[]> added = new ArrayList<>();
  private final ArrayList<byte[]> loaded = new ArrayList<>();
  private IndexedMap<Object, Integer> table = new IndexedMap<>();
  private int size;

  /**
   * Add a sequence.
   *
   * @param bytes the bytes
   */
  public void addData(byte[] bytes)
  {
    added.add(bytes);
  }

  /**
   * Give each distinct sequence its offset in the data section.
   *
   * @param table the table of the pooled items, where the offsets go
   */
  public void load(IndexedMap<Object, Integer> table)
  {
    this.table = table;
    for (byte[] bytes : added)
    {
      // a ByteBuffer key compares the content, and differs from the String keys of the chars
      ByteBuffer key = ByteBuffer.wrap(bytes);
      if (table.get(key) == null)
      {
        table.put(key, size);
        loaded.add(bytes);
        size += bytes.length;
      }
    }
  }

  /**
   * @param bytes a loaded sequence
   * @return its offset in the data section
   */
  public int offsetOf(byte[] bytes)
  {
    Integer offset = table.get(ByteBuffer.wrap(bytes));
    assert offset != null;
    return offset;
  }

  /**
   * Write the sequences.
   *
   * @param writer the writer
   */
  public void writeTo(BufferWriter writer)
  {
    for (byte[] bytes : loaded)
    {
      writer.writeBytes(bytes);
    }
  }
}
