package com.bravetor.soar.model;

/**
 * What an application image tells the loader: its header and the symbols it needs.
 */
public class ApplicationInfo
{
  /** The header. */
  private final ClassHeader header;

  /** The names of the symbols the application needs. */
  private final String[] loadDependencies;

  /**
   * @param header the header
   * @param loadDependencies the names of the symbols the application needs
   */
  public ApplicationInfo(ClassHeader header, String[] loadDependencies)
  {
    this.header = header;
    this.loadDependencies = loadDependencies;
  }

  /**
   * @return the header
   */
  public ClassHeader getHeader()
  {
    return header;
  }

  /**
   * @return the names of the symbols the application needs
   */
  public String[] getLoadDependencies()
  {
    return loadDependencies;
  }
}
