package com.bravetor.soar.loader.flow;

/**
 * The place of a temp in the frame: a slot and an index in that slot.
 */
public class Variable
{
  /** The slot: 0 for references, 1 for the others. */
  public int slot;

  /** The word index in the slot. */
  public int index;

  /**
   * @param slot the slot
   * @param index the word index in the slot
   */
  public Variable(int slot, int index)
  {
    this.slot = slot;
    this.index = index;
  }

  @Override
  public String toString()
  {
    return slot + ":" + index;
  }
}
