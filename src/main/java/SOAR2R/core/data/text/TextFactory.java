package SOAR2R.core.data.text;

import SOAR2R.core.data.Text;

/**
 * Creates {@link Text} values.
 */
public class TextFactory
{
  public static Text create(String value)
  {
    return new Text(value);
  }
}
