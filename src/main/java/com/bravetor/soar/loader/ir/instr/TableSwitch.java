package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A switch over the keys low..high; its target is the default.
 */
public class TableSwitch extends Goto
{
  /** The key. */
  public Literal key;

  /** The lowest key. */
  public int low;

  /** The highest key. */
  public int high;

  /** The target of each key from low to high. */
  public Statement[] targets;

  /**
   * @param key the key
   * @param dflt the default target
   * @param low the lowest key
   * @param high the highest key
   * @param targets the target of each key from low to high
   * @param pos the bytecode offset
   */
  public TableSwitch(Literal key, Statement dflt, int low, int high, Statement[] targets, int pos)
  {
    super(pos);
    setTarget(dflt);
    this.key = key;
    this.low = low;
    this.high = high;
    this.targets = targets;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitTableSwitch(this);
  }
}
