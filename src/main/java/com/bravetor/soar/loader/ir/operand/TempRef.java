package com.bravetor.soar.loader.ir.operand;

import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * A numbered temporary of a method. The entries of <code>Code.entries</code> carry a constant value.
 */
public class TempRef extends Literal
{
  private final int index;

  private final long value;

  /**
   * @param kind the type code of the value
   * @param index the number of the temp in its method
   * @param value the constant value of an entry, else 0
   */
  public TempRef(byte kind, int index, long value)
  {
    super(kind);
    this.index = index;
    this.value = value;
  }

  /**
   * @return the number of the temp
   */
  public int index()
  {
    return index;
  }

  /**
   * @return the plain temp that holds the value
   */
  public TempRef temp()
  {
    return this;
  }

  /**
   * @return whether the value is held by another temp (a label defers to its temp)
   */
  public boolean isDeferred()
  {
    return false;
  }

  /**
   * @return the constant value of an entry of <code>Code.entries</code>
   */
  public long value()
  {
    return value;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitTempRef(this);
  }
}
