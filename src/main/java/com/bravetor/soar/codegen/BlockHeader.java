package com.bravetor.soar.codegen;

import com.bravetor.soar.linker.selector.tree.Selector;
import com.bravetor.soar.model.data.DataBlock;

/**
 * The header of an immutable to write: the selector of its type.
 */
public class BlockHeader
{
  /** The selector of the type. */ public final Selector selector;

  /**
   * Create a header.
   *
   * @param selector the selector of the type
   * @param block the immutable, whose header is the one of its type
   */
  public BlockHeader(Selector selector, DataBlock block)
  {
    this.selector = selector;
  }
}
