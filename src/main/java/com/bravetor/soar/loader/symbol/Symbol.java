package com.bravetor.soar.loader.symbol;

/**
 * A native symbol.
 */
public class Symbol
{
  /** The name of the symbol. */
  public final String name;

  /** The class that defines it. */
  public final String className;

  /** Its address, or the member it stands for. */
  public final String address;

  /**
   * Create a symbol.
   *
   * @param name the name
   * @param className the class that defines it
   * @param address its address
   */
  public Symbol(String name, String className, String address)
  {
    this.name = name;
    this.className = className;
    this.address = address;
  }
}
