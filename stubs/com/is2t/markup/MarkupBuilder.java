// Stand-in for the IS2T markup library: collects the XML text of a tree.
package com.is2t.markup;

/**
 * XML text under construction; {@link #toString()} gives it.
 */
public class MarkupBuilder
{
  private final StringBuilder text = new StringBuilder();

  /**
   * Appends raw text.
   *
   * @param s the text
   * @return this builder
   */
  public MarkupBuilder append(String s)
  {
    text.append(s);
    return this;
  }

  /**
   * Appends raw characters.
   *
   * @param chars the characters
   * @return this builder
   */
  public MarkupBuilder append(char[] chars)
  {
    text.append(chars);
    return this;
  }

  /**
   * Appends characters with {@code & < > "} escaped.
   *
   * @param chars the characters
   * @param offset the first character
   * @param length the number of characters
   * @return this builder
   */
  public MarkupBuilder escape(char[] chars, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
    {
      char c = chars[i];
      switch (c)
      {
        case '&':
          text.append("&amp;");
          break;
        case '<':
          text.append("&lt;");
          break;
        case '>':
          text.append("&gt;");
          break;
        case '"':
          text.append("&quot;");
          break;
        default:
          text.append(c);
      }
    }
    return this;
  }

  /**
   * Starts a new line indented to a depth, unless nothing was written yet.
   *
   * @param depth the nesting depth
   * @return this builder
   */
  public MarkupBuilder newLine(int depth)
  {
    if (text.length() > 0)
    {
      text.append('\n').append("  ".repeat(depth));
    }
    return this;
  }

  @Override
  public String toString()
  {
    return text.toString();
  }
}
