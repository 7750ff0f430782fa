package com.bravetor.soar.model.data;

/**
 * A literal as the immutables loader reads it: a {@link LiteralValue}.
 */
public class StringValue extends LiteralValue
{
  /**
   * Create the literal.
   *
   * @param text the text
   */
  public StringValue(String text)
  {
    super(text);
  }
}
