// Stand-in for the IS2T markup library: an XML document.
package com.is2t.markup.node;

import com.is2t.markup.MarkupBuilder;

/**
 * An XML document: an optional declaration and a root element.
 */
public class Document
{
  private final String declaration;
  private final Element root;

  /**
   * Creates a document.
   *
   * @param declaration the XML declaration, or null for none
   * @param root the root element
   */
  public Document(String declaration, Element root)
  {
    this.declaration = declaration;
    this.root = root;
  }

  /**
   * Writes the document as XML, ending with a new line.
   *
   * @param builder the output
   */
  public void writeTo(MarkupBuilder builder)
  {
    if (declaration != null)
    {
      builder.append(declaration);
    }
    root.writeTo(builder, 0);
    builder.append("\n");
  }
}
