package ist.microjvm.layout;

import com.bravetor.soar.loader.encoder.BufferHandle;

/**
 * The fields shared by the name, type and class entries: the offset of the name in the data section at 0, its length
 * at 4, the entry of the enclosing name at 8. The fields are 32-bit words.
 */
public final class NameLayout
{
  private NameLayout()
  {
  }

  /**
   * Write the offset of the name.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the offset in the data section
   * @return whether the value fits
   */
  public static boolean setNameOffset(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry, value);
    return value >= 0;
  }

  /**
   * Write the length of the name.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the number of bytes
   */
  public static void setNameLength(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 4, value);
  }

  /**
   * Write the addend of the reference to the enclosing name.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the addend
   * @return whether the value fits
   */
  public static boolean setParent(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 8, value);
    return value >= 0;
  }
}
