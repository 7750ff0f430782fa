package ist.microjvm;

/**
 * The target machine: its architecture, and the identifier and version written in the SOAR header.
 */
public class MachineSpec
{
  /**
   * @return the architecture: 0 for the default layout
   */
  public int getArchitecture()
  {
    return 0;
  }

  /**
   * @return the identifier of the machine ("SOAR")
   */
  public int getIdentifier()
  {
    return 0x534F4152;
  }

  /**
   * @return the version of the machine
   */
  public int getVersion()
  {
    return 1;
  }
}
