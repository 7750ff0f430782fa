package com.bravetor.soar.util;

import java.nio.charset.StandardCharsets;

/**
 * Converts between names as <code>String</code>s and as UTF-8 bytes.
 */
public class ByteFormatter
{
  /** The text built by {@link #append(byte[], int, int)}. */
  private final StringBuilder text = new StringBuilder();

  /**
   * Decode UTF-8 bytes.
   *
   * @param bytes the bytes
   * @return the text
   */
  public static String format(byte[] bytes)
  {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Tell whether a name is a dotted Java name, such as <code>a.b.C</code>.
   *
   * @param name the name
   * @return whether the name is valid
   */
  public static boolean isValid(String name)
  {
    for (String part : name.split("\\.", -1))
    {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
        return false;
      for (int i = part.length(); --i > 0;)
        if (!Character.isJavaIdentifierPart(part.charAt(i)))
          return false;
    }
    return true;
  }

  /**
   * Convert a Java name to the internal form, <code>a/b/C</code>, in UTF-8.
   *
   * @param name the name
   * @return the bytes
   */
  public static byte[] toBytes(String name)
  {
    return name.replace('.', '/').getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Append decoded UTF-8 bytes.
   *
   * @param bytes the bytes
   * @param offset the first index
   * @param length the number of bytes
   * @return this formatter
   */
  public ByteFormatter append(byte[] bytes, int offset, int length)
  {
    text.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
    return this;
  }

  @Override
  public String toString()
  {
    return text.toString();
  }
}
