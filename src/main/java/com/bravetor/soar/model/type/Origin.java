package com.bravetor.soar.model.type;

import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.support.NameProvider;

/**
 * The cause of a string that an immutable holds.
 */
public class Origin implements com.bravetor.soar.model.key.Origin
{
  /** The immutable. */
  private final DataBlock block;

  /**
   * Create the cause.
   *
   * @param block the immutable
   */
  public Origin(DataBlock block)
  {
    this.block = block;
  }

  @Override
  public String describe(NameProvider namer)
  {
    return "immutable " + block.getName();
  }
}
