package com.bravetor.soar.loader.flow;

/**
 * A copy between two temps, or between a temp and a fixed position of a slot: a hint for the register allocation.
 */
public class Move
{
  /** The source: a temp, or a position when {@link #sourceFixed}. */
  public int source;

  /** The destination: a temp, or a position when {@link #destFixed}. */
  public int dest;

  /** Whether the source or the destination is a fixed position. */
  public boolean sourceFixed, destFixed;

  /** The slot of the fixed position. */
  public int slot;

  /** The loop depth of the copy. */
  public int depth;

  /** Whether the copy takes a parameter at the entry. */
  public boolean initial;

  /**
   * @param temp the source temp
   */
  public void setSource(int temp)
  {
    source = temp;
  }

  /**
   * @param position the source position
   * @param slot its slot
   */
  public void setSource(int position, int slot)
  {
    source = position;
    sourceFixed = true;
    this.slot = slot;
  }

  /**
   * @param temp the destination temp
   */
  public void setDest(int temp)
  {
    dest = temp;
  }

  /**
   * @param position the destination position
   * @param slot its slot
   */
  public void setDest(int position, int slot)
  {
    dest = position;
    destFixed = true;
    this.slot = slot;
  }
}
