// Stand-in for the IS2T markup library: an attribute of an XML element.
package com.is2t.markup.node;

/**
 * An attribute: a name and a text value.
 */
public class Attribute
{
  /** The name. */ public final char[] name;
  /** The value. */ public final Text value;

  /**
   * Creates an attribute.
   *
   * @param name the name
   * @param value the value
   */
  public Attribute(char[] name, Text value)
  {
    this.name = name;
    this.value = value;
  }
}
