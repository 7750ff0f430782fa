package ist.microjvm;

/**
 * The target machine: its architecture, the identifier and version written in the image header, and the encoding
 * of the floating-point constants.
 */
public class MachineSpec
{
  /**
   * @return the architecture of the target, which selects the instruction writer (0 is the default one)
   */
  public int getArchitecture()
  {
    return 0;
  }

  /**
   * @return the identifier of the target: "SOAR" in ASCII
   */
  public int getIdentifier()
  {
    return 'S' << 24 | 'O' << 16 | 'A' << 8 | 'R';
  }

  /**
   * @return the version of the image format
   */
  public int getVersion()
  {
    return 1;
  }

  /**
   * @param value a float constant
   * @return its bits on the target (IEEE 754)
   */
  public long encodeFloat(float value)
  {
    return Float.floatToRawIntBits(value);
  }

  /**
   * @param value a double constant
   * @return its bits on the target (IEEE 754)
   */
  public long encodeDouble(double value)
  {
    return Double.doubleToRawLongBits(value);
  }

  /**
   * @param kind a type code
   * @return the size in bytes of a value of that type in a frame slot of the target: 8 for long and double, else 4
   */
  public int slotSize(byte kind)
  {
    return kind == 7 || kind == 11 ? 8 : 4;
  }
}
