package com.bravetor.soar.model;

/**
 * A native method of the program: its name and the name of its symbol.
 */
public class MemberRef
{
  /** The name. */
  private final String name;

  /** The key: the name of the symbol. */
  private final String key;

  /**
   * @param name the name
   * @param key the name of the symbol
   */
  public MemberRef(String name, String key)
  {
    this.name = name;
    this.key = key;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the name of the symbol
   */
  public String getKey()
  {
    return key;
  }
}
