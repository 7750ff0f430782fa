// Stand-in for the IS2T markup library: builds the nodes of an XML tree.
package com.is2t.markup;

import com.is2t.markup.node.Attribute;
import com.is2t.markup.node.Document;
import com.is2t.markup.node.Element;
import com.is2t.markup.node.Text;

/**
 * Factory of the XML nodes.
 */
public final class Markup
{
  private Markup()
  {
  }

  /**
   * Creates an element without children.
   *
   * @param name the tag
   * @param attributes the attributes, or null for none
   * @return the element
   */
  public static Element element(char[] name, Attribute[] attributes)
  {
    return new Element(name, attributes);
  }

  /**
   * Creates an attribute. A {@code char[]} value is kept as is; any other value is written as its
   * {@code String.valueOf} (decimal integers, {@code true}/{@code false}).
   *
   * @param name the attribute name
   * @param value the value
   * @return the attribute
   */
  public static Attribute attribute(char[] name, Object value)
  {
    char[] chars = value instanceof char[] ? (char[]) value : String.valueOf(value).toCharArray();
    return new Attribute(name, new Text(0, chars.length, chars));
  }

  /**
   * Creates a document.
   *
   * @param declaration the XML declaration written before the root, or null for none
   * @param root the root element
   * @return the document
   */
  public static Document document(String declaration, Element root)
  {
    return new Document(declaration, root);
  }
}
