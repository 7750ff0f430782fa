package java.lang;

/** A string of the mini runtime. */
public final class String
{
  private final char[] chars;

  public String(char[] chars)
  {
    // The array is kept as given, not copied, so length() is its length.
    this.chars = chars;
  }

  public int length()
  {
    return chars.length;
  }
}
