package SOAR2R.core.data;

/**
 * A mutable sequence of characters that builds a {@link Text}.
 */
public class TextBuilder
{
  private final StringBuilder buffer = new StringBuilder();

  public TextBuilder appendChar(char c)
  {
    buffer.append(c);
    return this;
  }

  public TextBuilder appendText(Text text)
  {
    buffer.append(text);
    return this;
  }

  public TextBuilder appendInt(int value)
  {
    buffer.append(value);
    return this;
  }

  /**
   * Append a signed byte (or short) value in decimal.
   *
   * @param value the value
   * @return this builder
   */
  public TextBuilder appendByte(int value)
  {
    buffer.append(value);
    return this;
  }

  public TextBuilder appendLong(long value)
  {
    buffer.append(value);
    return this;
  }

  public TextBuilder appendBoolean(boolean value)
  {
    buffer.append(value);
    return this;
  }

  public Text toText()
  {
    return new Text(buffer.toString());
  }
}
