package ist.microjvm.method;

import SOAR2R.core.data.ByteArray;

/**
 * An exception table entry: 16 bytes stored before the method header, holding the start, end and handler pcs
 * (relative to the method header) and the catch type, as 32-bit values.
 */
public class ExceptionTable
{
  private final int catchType;

  private ExceptionTable(int catchType)
  {
    this.catchType = catchType;
  }

  public static ExceptionTable entry(ByteArray code, int entryOffset)
  {
    return new ExceptionTable(code.getInt(entryOffset + 12));
  }

  public int catchType()
  {
    return catchType;
  }

  public static int startPc(ByteArray code, int entryOffset, int methodHeaderOffset)
  {
    return code.getInt(entryOffset);
  }

  public static int endPc(ByteArray code, int entryOffset, int methodHeaderOffset)
  {
    return code.getInt(entryOffset + 4);
  }

  public static int handlerPc(ByteArray code, int entryOffset, int methodHeaderOffset)
  {
    return code.getInt(entryOffset + 8);
  }
}
