package ist.microjvm.layout;

import com.bravetor.soar.loader.encoder.BufferHandle;

/**
 * A type entry, 16 bytes: the fields of {@link NameLayout}, then at 12 the type data, a reference to the descriptor
 * of the type, or the type code of a primitive type.
 */
public final class TypeLayout
{
  private TypeLayout()
  {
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
    NameLayout.setNameLength(handle, entry, value);
  }

  /**
   * Write the addend of the reference to the owner entry.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the addend
   */
  public static void setParent(BufferHandle handle, int entry, int value)
  {
    NameLayout.setParent(handle, entry, value);
  }

  /**
   * Write the addend of the reference to the descriptor of the type.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the addend
   */
  public static void setTypeData(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 12, value);
  }

  /**
   * Write the type code of a primitive type.
   *
   * @param handle the section
   * @param entry the address of the entry
   * @param value the type code
   */
  public static void setValue(BufferHandle handle, int entry, int value)
  {
    handle.putInt(entry + 12, value);
  }
}
