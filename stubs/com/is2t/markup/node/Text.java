// Stand-in for the IS2T markup library: character data of an XML tree.
package com.is2t.markup.node;

import com.is2t.markup.MarkupBuilder;

/**
 * Character data: a text child or an attribute value.
 */
public class Text extends Node
{
  /** The first character in {@link #chars}. */ public final int offset;
  /** The number of characters. */ public final int length;
  /** The characters. */ public final char[] chars;

  /**
   * Creates a text over a range of characters.
   *
   * @param offset the first character
   * @param length the number of characters
   * @param chars the characters
   */
  public Text(int offset, int length, char[] chars)
  {
    this.offset = offset;
    this.length = length;
    this.chars = chars;
  }

  @Override
  public void writeTo(MarkupBuilder builder, int depth)
  {
    builder.escape(chars, offset, length);
  }
}
