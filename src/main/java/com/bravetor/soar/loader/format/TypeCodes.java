package com.bravetor.soar.loader.format;

/**
 * The type codes of descriptors: Z 4, C 5, F 6, D 7, B 8, S 9, I 10, J 11, references 3, V 12.
 */
public final class TypeCodes
{
  /** The code of a reference. */
  public static final byte REFERENCE = 3;

  private TypeCodes()
  {
  }

  /**
   * @param descriptor a field descriptor
   * @return its type code
   */
  public static byte of(byte[] descriptor)
  {
    return of(descriptor, 0);
  }

  /**
   * @param descriptor a descriptor
   * @param index the index of a type in it
   * @return the type code of that type
   */
  public static byte of(byte[] descriptor, int index)
  {
    // Only the first character is read, so for an L or [ type the rest of the descriptor is not
    // checked.
    switch (descriptor[index])
    {
      case 'Z':
        return 4;
      case 'C':
        return 5;
      case 'F':
        return 6;
      case 'D':
        return 7;
      case 'B':
        return 8;
      case 'S':
        return 9;
      case 'I':
        return 10;
      case 'J':
        return 11;
      case 'V':
        return 12;
      case 'L':
      case '[':
        return REFERENCE;
      default:
        throw new IllegalArgumentException("bad descriptor " + (char) descriptor[index]);
    }
  }

  /**
   * @param kind a type code
   * @return the size in bytes of a value of that type
   */
  public static int sizeOf(byte kind)
  {
    // Boolean and byte take 1 byte, char and short 2, double and long 8; float, int, reference and
    // void all fall to 4.
    switch (kind)
    {
      case 4:
      case 8:
        return 1;
      case 5:
      case 9:
        return 2;
      case 7:
      case 11:
        return 8;
      default:
        return 4;
    }
  }

  /**
   * @param name a name or descriptor
   * @return whether it is an array descriptor
   */
  public static boolean isArrayDescriptor(byte[] name)
  {
    // The length check keeps an empty name from being indexed.
    return name.length > 0 && name[0] == '[';
  }
}
