package com.bravetor.soar.pool;

import org.eclipse.jdt.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * A name of the constant pool: a segment, and the name of its package.
 */
public class NameEntry
{
  /** The encoded segment. */ public final byte[] bytes;
  /** The name of the enclosing package, or null. */ @Nullable public final NameEntry parent;

  /**
   * Create an entry.
   *
   * @param bytes the encoded segment
   * @param parent the name of the enclosing package, or null
   */
  public NameEntry(byte[] bytes, @Nullable NameEntry parent)
  {
    this.bytes = bytes;
    this.parent = parent;
  }

  /**
   * @return the name, which names the symbol of the entry
   */
  @Override
  public String toString()
  {
    // The name is built by recursion over the parents, so segments a, b and C give a/b/C. It is
    // decoded again on every call, with no caching.
    return (parent == null ? "" : parent + "/") + new String(bytes, StandardCharsets.UTF_8);
  }
}
