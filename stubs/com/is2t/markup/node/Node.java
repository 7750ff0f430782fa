// Stand-in for the IS2T markup library: a node of an XML tree.
package com.is2t.markup.node;

import com.is2t.markup.MarkupBuilder;

/**
 * A node of an XML tree: an {@link Element} or a {@link Text}.
 */
public abstract class Node
{
  /**
   * Writes the node as XML.
   *
   * @param builder the output
   * @param depth the nesting depth, for the indentation
   */
  public abstract void writeTo(MarkupBuilder builder, int depth);
}
