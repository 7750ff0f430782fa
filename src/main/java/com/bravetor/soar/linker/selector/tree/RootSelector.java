package com.bravetor.soar.linker.selector.tree;

import com.bravetor.soar.model.TypeDef;

/**
 * The selector of the root type.
 */
public class RootSelector extends Selector
{
  /**
   * @param rootType the root type
   */
  public RootSelector(TypeDef rootType)
  {
    super(null, rootType);
  }
}
