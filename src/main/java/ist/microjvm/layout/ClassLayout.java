package ist.microjvm.layout;

import com.bravetor.soar.loader.encoder.BufferHandle;

/**
 * A class entry, 20 bytes: the name offset at 0, the name length (16 bits) at 4 and the flags (16 bits) at 6, the
 * package entry at 8, the length of the class file at 12, and the reference to its bytes at 16.
 */
public final class ClassLayout
{
  private ClassLayout()
  {
  }

  /**
   * Write the length of the simple name.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the number of bytes
   */
  public static void setNameLength(BufferHandle handle, int entry, int value)
  {
    handle.putShort(entry + 4, (short) value);
  }

  /**
   * Write the flags.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the flags
   */
  public static void setFlags(BufferHandle handle, int entry, int value)
  {
    handle.putShort(entry + 6, (short) value);
  }

  /**
   * Write the length of the class file.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the number of bytes
   */
  public static void setCodeLength(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 12, value);
  }
}
