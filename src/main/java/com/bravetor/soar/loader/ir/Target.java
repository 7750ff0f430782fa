package com.bravetor.soar.loader.ir;

/**
 * A labeled block of an encoded method: a branch target or a handler.
 */
public class Target
{
  /** No targets. */
  public static final Target[] NO_TARGETS = {};

  /** The key of the target as a branch target. */
  public Key branchKey;

  /** The key of the target as a handler. */
  public Key handlerKey;

  /** The flags of the target. */
  public Flags flags;

  /** The block. */
  public Statement block;

  /**
   * @param branchKey the key as a branch target
   * @param handlerKey the key as a handler
   * @param flags the flags
   * @param block the block
   */
  public Target(Key branchKey, Key handlerKey, Flags flags, Statement block)
  {
    this.branchKey = branchKey;
    this.handlerKey = handlerKey;
    this.flags = flags;
    this.block = block;
  }

  /**
   * The position of a target: a block id and a step index. Keys are equal by value and sorted by block, then step.
   */
  public static class Key implements Comparable<Key>
  {
    private final int label;

    private final int index;

    /**
     * @param label the block id
     * @param index the step index in the block
     */
    public Key(int label, int index)
    {
      this.label = label;
      this.index = index;
    }

    @Override
    public int compareTo(Key o)
    {
      return label != o.label ? Integer.compare(label, o.label) : Integer.compare(index, o.index);
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof Key && compareTo((Key) o) == 0;
    }

    @Override
    public int hashCode()
    {
      return label * 31 + index;
    }
  }

  /**
   * The flags of a target: an index and a clean bit.
   */
  public static class Flags
  {
    /** 1 when no reference temp is live at the target, else 0. */
    public int value;

    private final int index;

    /**
     * @param index the index of the flags
     * @param value 1 when no reference temp is live at the target, else 0
     */
    public Flags(int index, int value)
    {
      this.index = index;
      this.value = value;
    }

    /**
     * @return the index of the flags
     */
    public int index()
    {
      return index;
    }
  }
}
