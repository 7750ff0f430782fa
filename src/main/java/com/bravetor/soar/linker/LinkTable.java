package com.bravetor.soar.linker;

import com.bravetor.util.IndexedMap;

/**
 * The indexes that the pools of a linker give to their entries.
 */
public class LinkTable
{
  /** The index of each entry, in insertion order. */
  public final IndexedMap<Object, Integer> table = new IndexedMap<>();
}
