package com.bravetor.soar.linker.selector.tree;

import com.bravetor.soar.model.key.ArrayType;

/**
 * The selector of an array type: an array dispatches through the table of the root type.
 */
public class ArraySelector extends Selector
{
  /**
   * @param root the root selector
   * @param array the array type
   */
  public ArraySelector(Selector root, ArrayType array)
  {
    super(root, array.toString());
    getSymbol().define(root.getSymbol(), 0);
  }
}
