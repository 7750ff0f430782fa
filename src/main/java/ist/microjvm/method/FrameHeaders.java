package ist.microjvm.method;

import SOAR2R.core.data.ByteArray;

/**
 * The frame word of a method header: its first 4 bytes. Bit 0 is set for a compact header and bit 1 when the method
 * returns a reference. A compact header also packs its sizes in the word, 5 bits each from bit 2: argsRefSize,
 * maxLocalsBaseType, maxLocalsRef, maxStackBaseType, maxStackRef and exceptionsNumber.
 */
public class FrameHeaders
{
  private final int word;

  /**
   * Read the frame word of a method header.
   *
   * @param code the code
   * @param headerOffset the offset of the method header in code
   */
  public FrameHeaders(ByteArray code, int headerOffset)
  {
    this.word = code.getInt(headerOffset);
  }

  public static int encode(FrameHeaders header)
  {
    return header.word;
  }

  public static boolean isCompact(int header)
  {
    return (header & 1) != 0;
  }

  public static boolean returnsAReference(int header)
  {
    return (header & 2) != 0;
  }

  public static int argsRefSize(int header)
  {
    return field(header, 0);
  }

  public static int maxLocalsBaseType(int header)
  {
    return field(header, 1);
  }

  public static int maxLocalsRef(int header)
  {
    return field(header, 2);
  }

  public static int maxStackBaseType(int header)
  {
    return field(header, 3);
  }

  public static int maxStackRef(int header)
  {
    return field(header, 4);
  }

  public static int exceptionsNumber(int header)
  {
    return field(header, 5);
  }

  private static int field(int header, int index)
  {
    return header >>> (2 + 5 * index) & 0x1F;
  }
}
