package ist.microjvm.disassembly;

import com.bravetor.soar.loader.encoder.BufferHandle;

/**
 * The fields of the SOAR header: the identifier of the machine at offset 0, its version at offset 4.
 */
public final class HeaderCodec
{
  /** The offset of the identifier. */
  private static final int IDENTIFIER = 0;

  /** The offset of the version. */
  private static final int VERSION = 4;

  private HeaderCodec()
  {
  }

  /**
   * Write the identifier of the machine.
   *
   * @param handle the section
   * @param header the address of the header
   * @param identifier the identifier
   */
  public static void putIdentifier(BufferHandle handle, int header, int identifier)
  {
    handle.putInt(header + IDENTIFIER, identifier);
  }

  /**
   * Write the version of the machine.
   *
   * @param handle the section
   * @param header the address of the header
   * @param version the version
   */
  public static void putVersion(BufferHandle handle, int header, int version)
  {
    handle.putInt(header + VERSION, version);
  }
}
