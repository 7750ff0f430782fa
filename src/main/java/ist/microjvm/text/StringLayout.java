package ist.microjvm.text;

import com.bravetor.soar.loader.encoder.BufferHandle;

/**
 * The fields of a string object, after its header word: the offset of its chars in the char pool, its length and its
 * hash.
 */
public final class StringLayout
{
  private StringLayout()
  {
  }

  /**
   * Write the offset of the chars.
   *
   * @param handle the section
   * @param entry the address of the string
   * @param value the offset in the char pool
   */
  public static void setCharsOffset(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 4, value);
  }

  /**
   * Write the length.
   *
   * @param handle the section
   * @param entry the address of the string
   * @param value the number of chars
   */
  public static void setLength(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 8, value);
  }

  /**
   * Write the hash.
   *
   * @param handle the section
   * @param entry the address of the string
   * @param value the hash
   */
  public static void setHash(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 12, value);
  }
}
