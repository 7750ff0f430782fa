// Stand-in for the IS2T markup library: an element of an XML tree.
package com.is2t.markup.node;

import com.is2t.markup.MarkupBuilder;

/**
 * An element: a tag, attributes and children.
 */
public class Element extends Node
{
  /** The tag. */ public final char[] name;
  /** The attributes, or null for none. */ public Attribute[] attributes;
  /** The children, or null for none. */ public Node[] children;

  /**
   * Creates an element without children.
   *
   * @param name the tag
   * @param attributes the attributes, or null for none
   */
  public Element(char[] name, Attribute[] attributes)
  {
    this.name = name;
    this.attributes = attributes;
  }

  /**
   * Writes the element on a new line; child elements go on lines of their own, text stays inline.
   */
  @Override
  public void writeTo(MarkupBuilder builder, int depth)
  {
    builder.newLine(depth).append("<").append(name);
    if (attributes != null)
    {
      for (Attribute attribute : attributes)
      {
        builder.append(" ").append(attribute.name).append("=\"");
        attribute.value.writeTo(builder, depth);
        builder.append("\"");
      }
    }
    if (children == null || children.length == 0)
    {
      builder.append("/>");
      return;
    }
    builder.append(">");
    boolean nested = false;
    for (Node child : children)
    {
      child.writeTo(builder, depth + 1);
      nested |= child instanceof Element;
    }
    if (nested)
    {
      builder.newLine(depth);
    }
    builder.append("</").append(name).append(">");
  }
}
