package com.bravetor.soar.linker.image.data;

import com.bravetor.soar.linker.LinkerBase;

/**
 * A string object to write, with its interned UTF-8 bytes.
 */
public class Utf8Ref
{
  private final byte[] bytes;

  /**
   * Create a reference.
   *
   * @param context the linker
   * @param value the string
   */
  public Utf8Ref(LinkerBase context, String value)
  {
    this.bytes = context.encode(value);
  }
}
