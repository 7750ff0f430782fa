package com.bravetor.soar.loader.flow;

import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * A result that stays in the outgoing area of a call: its temp and the positions it holds.
 */
public class PendingRef
{
  /** The result. */
  public TempRef temp;

  /** The first position, the number of positions and the slot. */
  public int start, width, slot;

  /**
   * @param temp the result
   * @param start the first position
   * @param width the number of positions
   * @param slot the slot
   */
  public PendingRef(TempRef temp, int start, int width, int slot)
  {
    this.temp = temp;
    this.start = start;
    this.width = width;
    this.slot = slot;
  }

  /**
   * @param other the pending result of another path
   * @return whether both hold the same positions
   */
  public boolean isCompatible(PendingRef other)
  {
    // Only the positions are compared, not the temp, so two paths that leave different temps in
    // the same place still match.
    return start == other.start && width == other.width && slot == other.slot;
  }
}
