package ist.microjvm.method;

import SOAR2R.core.data.ByteArray;

/**
 * A method header: the frame word (see {@link FrameHeaders}), the class index at byte 4, then a reserved byte (compact
 * form, 9 bytes) or the six sizes on one byte each (full form, 14 bytes).
 */
public class MethodHeaders
{
  public static boolean isCompact(ByteArray code, int headerOffset)
  {
    return FrameHeaders.isCompact(code.getInt(headerOffset));
  }

  public static int classIndex(ByteArray code, int headerOffset)
  {
    return code.getInt(headerOffset + 4);
  }

  public static int argsRefSize(ByteArray code, int headerOffset)
  {
    return size(code, headerOffset, 0);
  }

  public static int maxLocalsBaseType(ByteArray code, int headerOffset)
  {
    return size(code, headerOffset, 1);
  }

  public static int maxLocalsRef(ByteArray code, int headerOffset)
  {
    return size(code, headerOffset, 2);
  }

  public static int maxStackBaseType(ByteArray code, int headerOffset)
  {
    return size(code, headerOffset, 3);
  }

  public static int maxStackRef(ByteArray code, int headerOffset)
  {
    return size(code, headerOffset, 4);
  }

  public static int exceptionsNumber(ByteArray code, int headerOffset)
  {
    return size(code, headerOffset, 5);
  }

  private static int size(ByteArray code, int headerOffset, int index)
  {
    return code.getByte(headerOffset + 8 + index) & 0xFF;
  }
}
