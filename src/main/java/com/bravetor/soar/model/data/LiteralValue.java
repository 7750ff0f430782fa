package com.bravetor.soar.model.data;

/**
 * The text of a literal, parsed when the type of its slot is known.
 */
public class LiteralValue
{
  /** The text. */
  private final String text;

  /**
   * Create a literal.
   *
   * @param text the text
   */
  public LiteralValue(String text)
  {
    this.text = text;
  }

  /**
   * @return the text
   */
  public String getText()
  {
    return text;
  }
}
