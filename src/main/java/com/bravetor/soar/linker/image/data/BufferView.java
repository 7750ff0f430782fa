package com.bravetor.soar.linker.image.data;

import com.bravetor.soar.linker.selector.tree.Selector;

/**
 * An array as its header sees it: the selector of its type.
 */
public class BufferView
{
  private final Selector selector;

  /**
   * Create a view.
   *
   * @param selector the selector of the array type
   */
  public BufferView(Selector selector)
  {
    this.selector = selector;
  }

  /**
   * @return the selector of the array type
   */
  public Selector getSelector()
  {
    return selector;
  }
}
