package SOAR2R.core.data;

/**
 * An immutable piece of text.
 */
public final class Text
{
  private final String value;

  public Text(String value)
  {
    this.value = value;
  }

  @Override
  public String toString()
  {
    return value;
  }
}
