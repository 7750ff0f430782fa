package SOAR2R.core.data;

/**
 * A little-endian reader over a byte array.
 */
public class ByteArray
{
  private final byte[] bytes;

  /**
   * Create a reader over the given bytes.
   *
   * @param bytes the bytes
   */
  public ByteArray(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public byte getByte(int offset)
  {
    return bytes[offset];
  }

  public char getChar(int offset)
  {
    return (char) ((bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
  }

  public short getShort(int offset)
  {
    return (short) getChar(offset);
  }

  public int getInt(int offset)
  {
    return getChar(offset) | getChar(offset + 2) << 16;
  }
}
